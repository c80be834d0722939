package app.solsalio.mobile

private object MessagesScreen40Item0NoKey : (Any?) -> Nothing? {
    /**
     * Always returns null, whatever value it is given.
     */
    override fun invoke(value: Any?): Nothing? = null
}
