/*
 * Turns an item key function into an index one through items[index].
 */
package app.solsalio.mobile

private class AddMemberItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
