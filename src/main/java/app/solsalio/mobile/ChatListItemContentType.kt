package app.solsalio.mobile

private class ChatListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item first, so index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
