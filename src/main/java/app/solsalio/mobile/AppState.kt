/*
 * Immutable snapshot of the app screen's state; the defaults describe a locked, visible, idle
 * screen with nothing loaded.
 */
package app.solsalio.mobile

import app.solsalio.core.Entry

data class AppState(
    val unlocked: Boolean = false,
    val visible: Boolean = true,
    val busy: Boolean = false,
    val entries: List<Entry> = emptyList(),
    val draft: NoteDraft? = null,
    val error: String? = null,
    val checks: List<Pair<String, String>> = emptyList(),
)
