package app.solsalio.mobile

/**
 * Maps every item to null, ignoring the item itself.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
