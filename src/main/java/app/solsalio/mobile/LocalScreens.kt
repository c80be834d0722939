/*
 * Two Compose screens list caller-supplied entries, files in VaultHome and notes in NotesHome, and
 * narrow each list by a search string and a category chip kept in remembered local state. Neither
 * screen changes the lists: importing, exporting, deleting, pinning and opening are handed back
 * through callbacks, and the caller's busy flag disables those controls while work runs. noteType
 * derives a note's kind from its mime suffix and drives both the note chips and the debts side
 * mark drawn by SkinCard. shortDate formats each note's creation time.
 */
package app.solsalio.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.solsalio.core.Entry
import app.solsalio.core.NoteType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the file list with search, a media-type chip and a date or name sort, or an empty-state
 * prompt to import when there are no files at all; demo only changes the explanatory captions.
 */
@Composable
fun VaultHome(
    files: List<Entry>, busy: Boolean, onAppearance: () -> Unit,
    onLock: () -> Unit, onImport: () -> Unit, onExport: (Entry) -> Unit, onDelete: (Entry) -> Unit, demo: Boolean,
) {
    // Search text; onQuery cuts anything longer than 100 characters, pasted text included.
    var q by remember { mutableStateOf("") }
    // Starts as "Tout", the same text as allLabel, so the when below falls to its else branch and
    // nothing is hidden by category at first.
    var cat by remember { mutableStateOf("Tout") }
    // True sorts newest first; false sorts by name, A to Z, ignoring case.
    var byDate by remember { mutableStateOf(true) }
    val allLabel = "Tout"; val docsLabel = "Documents"
    val imgsLabel = "Images"; val vidsLabel = "Vidéos"
    // Recomputed on every recomposition. The name match ignores case, and an empty query matches
    // every name. Category goes by mime prefix: "image/png" counts as Images, "video/mp4" as
    // Vidéos, and "application/pdf", or any other mime, as Documents.
    val filtered = files.filter { e ->
        e.name.contains(q, true) && when (cat) {
            imgsLabel -> e.mime.startsWith("image/")
            vidsLabel -> e.mime.startsWith("video/")
            docsLabel -> !e.mime.startsWith("image/") && !e.mime.startsWith("video/")
            else -> true
        }
    }.let { list -> if (byDate) list.sortedByDescending { it.createdAt } else list.sortedBy { it.name.lowercase() } }
    Column(Modifier.fillMaxSize()) {
        AppHeader("Coffre", onAppearance, onLock)
        SmallText(if (demo) "Exemples fictifs · aucun chiffrement" else "Chiffrés sur cet appareil", Modifier.padding(horizontal = 20.dp))
        // Tests files, not filtered, so a search or chip that matches nothing keeps the list
        // layout and shows the "Aucun fichier trouvé." row instead of this prompt.
        if (files.isEmpty()) {
            // weight(1f) takes the free height, which pushes the footer caption to the bottom of
            // the screen.
            Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Glyph(R.drawable.ui_folder, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(20.dp))
                Text("Ajoutez votre premier fichier", style = MaterialTheme.typography.titleLarge)
                SmallText("Images, vidéos, PDF et autres documents", Modifier.padding(vertical = 12.dp))
                SkinButton(onImport, enabled = !busy) { Text("Importer") }
            }
        } else {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SearchBox(q, onQuery = { q = it.take(100) }, label = "Rechercher un fichier")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(allLabel, docsLabel, imgsLabel, vidsLabel).forEach {
                        FilterChip(selected = cat == it, onClick = { cat = it }, label = { Text(it, style = MaterialTheme.typography.labelSmall) })
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Count and total size come from files, not filtered, so they stay the same
                    // whatever search or chip is active.
                    SmallText("${files.size} fichiers · ${fileSize(files.sumOf { it.size })}", Modifier.weight(1f))
                    // The label names the current order, and each tap flips it.
                    TextButton(onClick = { byDate = !byDate }) { Text(if (byDate) "Récents ↓" else "Nom ↓") }
                }
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (filtered.isEmpty()) item { SmallText("Aucun fichier trouvé.", Modifier.padding(16.dp)) }
                // Keying by id ties each row's remembered confirm flag to its entry when the list
                // is filtered or re-sorted; ids must be distinct, as LazyColumn requires unique
                // keys.
                items(filtered, key = { it.id }) { f ->
                    // Deleting needs a second tap.
                    var confirm by remember { mutableStateOf(false) }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(f.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            SmallText(fileSize(f.size))
                        }
                        TextButton(onClick = { onExport(f) }, enabled = !busy) { Text("Exporter") }
                        // The first tap only arms confirm; a second tap calls onDelete. The flag
                        // is never reset here, so a row stays armed while it remains composed.
                        TextButton(onClick = { if (confirm) onDelete(f) else confirm = true }, enabled = !busy) {
                            Text(if (confirm) "Confirmer" else "Supprimer", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
            SkinButton(onImport, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), enabled = !busy) { Text("Importer") }
        }
        // Shown in both the empty and the list layout.
        SmallText(if (demo) "Exemples en mémoire uniquement." else "Les originaux restent à leur emplacement.", Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
    }
}

/**
 * Shows notes with search and a type chip, pinned notes grouped above the rest, each as a
 * clickable card that opens the note; pins holds note ids.
 */
@Composable
fun NotesHome(
    notes: List<Entry>, pins: Set<String>, busy: Boolean, onAppearance: () -> Unit,
    onLock: () -> Unit, onNew: () -> Unit, onOpen: (Entry) -> Unit, onDelete: (Entry) -> Unit, onPin: (Entry) -> Unit, demo: Boolean,
) {
    var q by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("Tout") }
    val allLabel = "Tout"; val txtLabel = "Texte"; val listLabel = "Liste"
    val stockLabel = "Stock"; val debtLabel = "Dettes"
    // A note passes a type chip only when noteLabel of its type returns exactly that chip's text.
    // Notes are always newest first; this screen has no name sort.
    val filtered = notes.filter { e -> e.name.contains(q, true) && (filter == allLabel || noteLabel(noteType(e)) == filter) }
        .sortedByDescending { it.createdAt }
    Column(Modifier.fillMaxSize()) {
        AppHeader("Notes", onAppearance, onLock)
        SmallText(if (demo) "Exemples en mémoire uniquement" else "Chiffrées sur cet appareil", Modifier.padding(horizontal = 20.dp))
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SearchBox(q, onQuery = { q = it.take(100) }, label = "Rechercher une note")
            // Scrolls sideways because five chips may be wider than the screen.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(allLabel, txtLabel, listLabel, stockLabel, debtLabel).forEach {
                    FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(it, style = MaterialTheme.typography.labelSmall) })
                }
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (filtered.isEmpty()) item {
                Column(Modifier.padding(vertical = 32.dp)) {
                    // Tells an empty collection apart from a search or chip that matches nothing.
                    Text(if (notes.isEmpty()) "Une place pour vos idées." else "Aucune note trouvée.", style = MaterialTheme.typography.titleMedium)
                    SmallText("Texte, listes, stock et suivi des dettes.")
                }
            }
            // Two passes, pinned first. Each note's id is either in pins or not, so it lands in
            // exactly one group and its key appears once in the LazyColumn; a group's header is
            // emitted only when the group has notes.
            listOf(true, false).forEach { pinned ->
                val group = filtered.filter { (it.id in pins) == pinned }
                if (group.isNotEmpty()) {
                    item { Text(if (pinned) "Épinglées" else "Récentes", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp)) }
                    items(group, key = { it.id }) { n ->
                        // Deleting needs a second tap.
                        var confirm by remember { mutableStateOf(false) }
                        // A 3 dp side stripe marks debts notes, and the selected border marks
                        // pinned ones; while busy, tapping the card does nothing.
                        SkinCard(mark = if (noteType(n) == NoteType.DEBTS) 3 else 0, selected = pinned, modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { onOpen(n) }) {
                            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // Blank names, including whitespace-only ones, show as "Sans
                                    // titre".
                                    Text(n.name.ifBlank { "Sans titre" }, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("${noteLabel(noteType(n))} · " + shortDate(n.createdAt), style = MaterialTheme.typography.labelSmall)
                                }
                                TextButton(onClick = { onPin(n) }, enabled = !busy) {
                                    // An unpinned note's pin icon is drawn at 45 % opacity, so
                                    // full colour means pinned.
                                    Glyph(R.drawable.ui_pin, modifier = Modifier.size(22.dp), tint = if (pinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = .45f))
                                }
                                // Same two-tap deletion as the file list, with the trash icon
                                // going to full error colour once armed.
                                TextButton(onClick = { if (confirm) onDelete(n) else confirm = true }, enabled = !busy) {
                                    Glyph(R.drawable.ui_trash, modifier = Modifier.size(20.dp), tint = if (confirm) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.error.copy(alpha = .45f))
                                }
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), horizontalArrangement = Arrangement.End) {
            SkinButton(onNew, enabled = !busy) { Text("Nouvelle note") }
        }
    }
}

/**
 * Picks the first NoteType, in declaration order, whose lowercased name ends the entry's mime, so
 * a mime ending in "debts" gives DEBTS. If one type's name were a suffix of another's, the earlier
 * one would win. Any unmatched mime, including an empty one, falls back to TEXT.
 */
fun noteType(entry: Entry): NoteType =
    NoteType.entries.firstOrNull { entry.mime.endsWith(it.name.lowercase()) } ?: NoteType.TEXT

/**
 * Carte aux couleurs du thème : bordure d'accent quand elle est sélectionnée, et une marque
 * latérale de [mark] dp à gauche (0 : aucune marque).
 */
@Composable
fun SkinCard(mark: Int, selected: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null) {
        // IntrinsicSize.Min sets the row height from the content, which gives the stripe's
        // fillMaxHeight a bounded height to match.
        Row(Modifier.height(IntrinsicSize.Min)) {
            // A mark of zero or below draws no stripe, and content then starts at the card edge.
            if (mark > 0) Box(Modifier.width(mark.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
            content()
        }
    }

/** Date courte en français, par exemple « 16 déc. 2026 ». */
fun shortDate(millis: Long): String = SimpleDateFormat("d MMM yyyy", Locale.FRENCH).format(Date(millis))
