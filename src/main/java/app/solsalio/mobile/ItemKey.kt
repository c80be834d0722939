/*
 * Turns a list index into a key by applying key to items[index].
 */
package app.solsalio.mobile

class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, and the key is never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
