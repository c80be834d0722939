/*
 * Adapts MainActivity.inspectDevice into a no-argument function value for callers expecting one.
 */
package app.solsalio.mobile

private class InspectDeviceAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.inspectDevice()
    }
}
