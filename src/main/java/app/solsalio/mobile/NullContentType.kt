/*
 * A function object that ignores its argument and always returns null.
 */
package app.solsalio.mobile

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
