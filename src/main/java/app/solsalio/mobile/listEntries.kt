/*
 * Suspends while the activity's vault lists its entries, returning that list unchanged.
 */
package app.solsalio.mobile

import app.solsalio.core.Entry

private suspend fun listEntries(activity: MainActivity): List<Entry> = activity.vault.list()
