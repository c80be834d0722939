/*
 * Key function that returns null for any value it receives.
 */
package app.solsalio.mobile

private object MessageItemNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
