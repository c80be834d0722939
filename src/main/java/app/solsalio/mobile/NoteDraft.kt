/*
 * Editable note values: id defaults to null, text fields to empty.
 */
package app.solsalio.mobile

import app.solsalio.core.NoteType

data class NoteDraft(
    val id: String? = null,
    val title: String = "",
    val type: NoteType = NoteType.TEXT,
    val body: String = "",
)
