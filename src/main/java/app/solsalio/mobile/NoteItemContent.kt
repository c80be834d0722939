/*
 * Adds one row per entry to a lazy list. Tapping a row opens the entry, and each row shows an icon
 * and a label chosen from the entry's type, plus an overflow menu. The menu's open flag is
 * remembered per row, and noteMenuItems receives a closure that clears it along with the pin and
 * delete callbacks.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.solsalio.core.Entry
import app.solsalio.core.NoteType

/**
 * The one pinned flag applies to every entry in list, so pinned and unpinned entries need separate
 * calls. While busy is true, tapping a row does nothing.
 */
fun LazyListScope.noteList(
    list: List<Entry>,
    pinned: Boolean,
    busy: Boolean,
    onOpen: (Entry) -> Unit,
    onPin: (Entry) -> Unit,
    onDelete: (Entry) -> Unit,
) {
    // Rows are keyed by name, so names must be unique within list because Compose rejects
    // duplicate keys. The key also lets each row's remembered menu flag follow its entry when the
    // list reorders.
    items(list, key = { it.name }) { entry ->
        val menu = remember { mutableStateOf(false) }
        // Keyed on onOpen and entry, the remembered lambda stays the same across recompositions
        // until either of them changes.
        val onClick = remember(onOpen, entry) { { onOpen(entry) } }
        Surface(
            onClick = onClick,
            enabled = !busy,
            shape = MaterialTheme.shapes.medium,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Glyph(
                    res = when {
                        // A pinned row always shows the pin icon, whatever its type. Only unpinned
                        // rows branch on type, and any type other than checklist or inventory
                        // falls back to the note icon.
                        pinned -> R.drawable.ui_pin
                        else -> when (noteType(entry)) {
                            NoteType.CHECKLIST -> R.drawable.ui_list
                            NoteType.INVENTORY -> R.drawable.ui_stock
                            else -> R.drawable.ui_note
                        }
                    },
                    tint = MaterialTheme.colorScheme.primary,
                )
                // Weight 1 gives this column the width left after the icon and menu button, so a
                // long name ellipsizes after two lines.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = entry.name,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    SmallText(noteLabel(noteType(entry)))
                }
                Box {
                    // Opening only sets the flag, and both dismissal and each menu action clear
                    // it.
                    IconButton(onClick = { menu.value = true }) {
                        Glyph(R.drawable.ui_more, label = entry.name)
                    }
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = { menu.value = false },
                    ) {
                        noteMenuItems(entry, pinned, { menu.value = false }, onPin, onDelete)
                    }
                }
            }
        }
    }
}

/** Épingler ou désépingler, puis supprimer ; chaque action ferme le menu d'abord. */
@Composable
fun noteMenuItems(entry: Entry, pinned: Boolean, onDismiss: () -> Unit, onPin: (Entry) -> Unit, onDelete: (Entry) -> Unit) {
    DropdownMenuItem(text = { Text(if (pinned) "Désépingler" else "Épingler") }, onClick = { onDismiss(); onPin(entry) })
    DropdownMenuItem(text = ComposableSingletonsLocalScreensKt.deleteNoteLabel, onClick = { onDismiss(); onDelete(entry) })
}
