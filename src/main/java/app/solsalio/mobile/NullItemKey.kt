package app.solsalio.mobile

/**
 * Returns null for every item, so no item gets its own key.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
