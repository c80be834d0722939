/*
 * Adapts MainActivity.openNote into a function taking an Entry, forwarding each entry unchanged.
 */
package app.solsalio.mobile

import app.solsalio.core.Entry

private class OpenNoteCallback(
    private val activity: MainActivity,
) : (Entry) -> Unit {
    override fun invoke(entry: Entry) {
        activity.openNote(entry)
    }
}
