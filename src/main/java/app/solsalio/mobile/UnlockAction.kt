/*
 * Adapts MainActivity.unlock into a no-argument function value for callers expecting one.
 */
package app.solsalio.mobile

private class UnlockAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.unlock()
    }
}
