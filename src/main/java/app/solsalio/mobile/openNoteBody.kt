/*
 * Suspends while the activity's vault reads the given entry's note body as a string.
 */
package app.solsalio.mobile

import app.solsalio.core.Entry

private suspend fun openNoteBody(
    activity: MainActivity,
    entry: Entry,
): String = activity.vault.readNote(entry)
