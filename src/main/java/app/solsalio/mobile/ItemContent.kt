/*
 * Draws one row of a lazy list of Entry values, chosen by index. The row shows an icon picked from
 * the MIME type, the name and size, and a button that opens a dropdown of actions. The busy flag
 * and the export and delete callbacks go to MenuContent unchanged, along with the row's entry and
 * its open-menu state. The dropdown and the button's click handler share that one remembered
 * state.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.solsalio.core.Entry

private class ItemContent(
    private val items: List<Entry>,
    private val busy: Boolean,
    private val onExport: (Entry) -> Unit,
    private val onDelete: (Entry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is used directly, so it must be valid for this same items list.
        val entry = items[index]
        // Whether the per-entry action menu is open
        val menu = remember { mutableStateOf(false) }
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Glyph(
                    when {
                        // Only the MIME prefix is checked: "image/png" gives ui_image, "video/mp4"
                        // gives ui_video, and anything else, such as "application/pdf", gives
                        // ui_note.
                        entry.mime.startsWith("image/") -> R.drawable.ui_image
                        entry.mime.startsWith("video/") -> R.drawable.ui_video
                        else -> R.drawable.ui_note
                    },
                    tint = MaterialTheme.colorScheme.primary
                )
                // Weight 1 gives the text all the width left after the icon and button. A long
                // name then wraps to two lines and ends in an ellipsis instead of pushing the
                // button out.
                Column(Modifier.weight(1f)) {
                    Text(
                        entry.name,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )

                    SmallText(fileSize(entry.size))
                }
                // The Box makes the button the dropdown's anchor, so the menu opens at the button.
                Box {
                    // The handler is remembered so it stays the same instance across
                    // recompositions. It is built over the same menu state that the dropdown reads
                    // for expanded.
                    IconButton(
                        onClick = remember { ToggleMenu(menu) },
                        content = MoreIcon(entry)
                    )
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = remember { DismissMenu(menu) },
                        content = MenuContent(busy, onExport, entry, onDelete, menu)
                    )
                }
            }
        }
    }
}

/** Ouvre ou ferme le menu de la ligne. */
private class ToggleMenu(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = !menu.value }
}

private class DismissMenu(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}

private fun MoreIcon(entry: Entry): @Composable () -> Unit = {
    Glyph(R.drawable.ui_more, "Actions pour ${entry.name}")
}

/** Chaque action ferme le menu avant de s'exécuter. */
private fun MenuContent(
    busy: Boolean, onExport: (Entry) -> Unit, entry: Entry, onDelete: (Entry) -> Unit, menu: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(text = ComposableSingletonsLocalScreensKt.exportCopyLabel, enabled = !busy, onClick = { menu.value = false; onExport(entry) })
    DropdownMenuItem(text = ComposableSingletonsLocalScreensKt.deleteFileLabel, enabled = !busy, onClick = { menu.value = false; onDelete(entry) })
}
