package app.solsalio.mobile

/**
 * Returns null for every item, so no item gets its own key; the item itself is ignored.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
