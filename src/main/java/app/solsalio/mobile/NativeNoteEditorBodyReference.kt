/*
 * Adapts nativeNoteEditorBody to a (String) -> Unit by binding the draft, the busy flag and the
 * previous and following states, so callers pass only the new text.
 */
package app.solsalio.mobile

import androidx.compose.runtime.MutableState

internal class NativeNoteEditorBodyReference(
  private val draft: MutableState<NoteDraft>,
  private val busy: Boolean,
  private val previous: MutableState<List<NoteDraft>>,
  private val following: MutableState<List<NoteDraft>>
) : (String) -> Unit {
  override fun invoke(value: String) {
    nativeNoteEditorBody(draft, busy, previous, following, value)
  }
}
