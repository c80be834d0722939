/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package app.solsalio.mobile

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index lookup as ItemKey, but the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
