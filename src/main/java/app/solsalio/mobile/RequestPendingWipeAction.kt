/*
 * Adapts MainActivity.requestPendingWipe into a no-argument function value for callers expecting
 * one.
 */
package app.solsalio.mobile

private class RequestPendingWipeAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.requestPendingWipe()
    }
}
