/*
 * Adapts MainActivity.lock into a no-argument function value for callers expecting one.
 */
package app.solsalio.mobile

private class LockAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.lock()
    }
}
