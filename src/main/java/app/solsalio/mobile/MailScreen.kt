/*
 * Builds the mail tab from three views and a dialog: an inbox list ordered by
 * MailTimeDescendingComparator, a reading view for one opened item, and a composer, with the
 * external mailbox in an AlertDialog. MailScreen picks the view from two remembered states. A
 * non-null compose shows MailComposer. Otherwise a non-null selected shows the reading view, and
 * otherwise the list shows. The composer edits its own copy of the item and hands it back only
 * through controller.saveDraft or controller.sendMail. It asks before dropping unsaved changes.
 */
package app.solsalio.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Each piece of content is a top-level val, so one lambda instance is created and reused on every
 * recomposition. The receiver type limits where it can go: RowScope for button content,
 * LazyItemScope for list items. Plain ones fit label, title and icon slots.
 */
private val mailOptionsIcon: @Composable () -> Unit = { Glyph(R.drawable.ui_more, "Options du courrier") }

/**
 * Menu item label for the options menu's reload entry, which calls controller.reload.
 */
private val refreshText: @Composable () -> Unit = { Text("Actualiser") }

private val externalMailboxText: @Composable () -> Unit = { Text("Ma boîte externe") }

private val protectionsHelpText: @Composable () -> Unit = { Text("Comprendre les protections") }

/**
 * This uses the same drawable as mailOptionsIcon. Only the description tells the two menus apart
 * for screen readers.
 */
private val draftActionsIcon: @Composable () -> Unit = { Glyph(R.drawable.ui_more, "Actions du brouillon") }

private val deleteDraftText: @Composable () -> Unit = { Text("Supprimer le brouillon") }

/**
 * Button content for the external panel, sharing the RowScope shape of the other button labels.
 */
private val loadMoreExternalTitlesButton: @Composable RowScope.() -> Unit = { Text("Charger plus de titres externes") }

private val composeButton: @Composable RowScope.() -> Unit = {
    Glyph(R.drawable.ui_note, tint = skinButtonContent())
    Text("Rédiger")
}

private val backToInboxIcon: @Composable () -> Unit = {
    Glyph(R.drawable.ui_back, "Retour à la boîte de réception")
}

/**
 * Called after each inbox row inside the same lazy item, so the divider moves with its mail when
 * the list reorders.
 */
private val itemDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

private val retryDecryptButton: @Composable RowScope.() -> Unit = { Text("Réessayer le déchiffrement") }

private val htmlAsTextNote: @Composable LazyItemScope.() -> Unit = {
    SmallText("Courriel HTML affiché en texte, sans contenu distant.")
}

private val replyButton: @Composable RowScope.() -> Unit = { Text("Répondre") }

private val forwardButton: @Composable RowScope.() -> Unit = { Text("Transférer") }

private val createExternalMailboxButton: @Composable RowScope.() -> Unit = { Text("Créer ma boîte externe") }

/**
 * The four "Fermer" vals render identically. Editing one leaves the others unchanged.
 */
private val closeExternalMailboxButton: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val closeButton2: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val externalMailboxTitle: @Composable () -> Unit = { Text("Ma boîte externe") }

private val emailAddressHint: @Composable () -> Unit = { Text("Adresse avant @solsalio.app") }

private val understoodButton: @Composable RowScope.() -> Unit = { Text("Compris") }

private val externalEmailText: @Composable () -> Unit = { Text("Courriel externe") }

private val closeButton3: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val mailProtectionsTitle: @Composable () -> Unit = { Text("Protections du courrier") }

/**
 * This shares the back drawable with backToInboxIcon but has its own description.
 */
private val closeComposeIcon: @Composable () -> Unit = { Glyph(R.drawable.ui_back, "Fermer la rédaction") }

private val solsaLioTitle: @Composable () -> Unit = { Text("SolsaLio") }

private val externalLabel: @Composable () -> Unit = { Text("Externe") }

private val recipientAddressLabel: @Composable () -> Unit = { Text("Adresse du destinataire") }

private val subjectLabel: @Composable () -> Unit = { Text("Sujet") }

private val yourMailTitle: @Composable () -> Unit = { Text("Votre courrier") }

private val transmittedNote: @Composable LazyItemScope.() -> Unit = {
    SmallText("Courrier transmis par la conversation SolsaLio. Les fichiers du coffre se partagent depuis Messages dans cette bêta.")
}

private val saveDraftButton: @Composable RowScope.() -> Unit = { Text("Enregistrer le brouillon") }

private val closeCorrespondentButton: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val yourCorrespondentTitle: @Composable () -> Unit = { Text("Votre correspondant") }

private val addContactHint: @Composable LazyItemScope.() -> Unit = {
    Text("Ajoutez d’abord un contact dans Messages.")
}

private val saveButton: @Composable RowScope.() -> Unit = { Text("Enregistrer") }

private val discardButton: @Composable RowScope.() -> Unit = { Text("Quitter sans enregistrer") }

private val keepDraftTitle: @Composable () -> Unit = { Text("Conserver ce brouillon ?") }

private val unsavedChangesText: @Composable () -> Unit = { Text("Vous avez des modifications non enregistrées.") }

// Internal mail goes through a chat; drafts and sent copies are kept in the vault. The external
// mailbox opens from the options menu.
@Composable
fun MailScreen(controller: CommunicationsController, onAppearance: () -> Unit, onLock: () -> Unit, onAccount: () -> Unit) {
    // Read again on each recomposition. Its busy flag disables the compose, save, send and
    // correspondent buttons while the controller works.
    val state = controller.state
    // Holds the item being edited. A fresh MailItem() starts a new mail, and setting it back to
    // null closes the composer.
    val compose = remember { mutableStateOf<MailItem?>(null) }
    // Holds the item being read. null means the inbox list is shown.
    val selected = remember { mutableStateOf<MailItem?>(null) }
    val options = remember { mutableStateOf(false) }
    val external = remember { mutableStateOf(false) }
    // Keyed on the controller, the mail refresh runs when the screen enters composition and runs
    // again only if a different controller is passed.
    LaunchedEffect(controller) { controller.refreshMail() }
    val draft = compose.value
    val open = selected.value
    // The composer takes priority. If compose and selected are both set, the composer shows, and
    // the open mail reappears once compose returns to null.
    if (draft != null) MailComposer(controller, draft, compose)
    else if (open != null) {
        // Registered only while an item is open, so back returns to the list instead of leaving
        // the screen.
        BackHandler { selected.value = null }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ selected.value = null }, content = backToInboxIcon)
                // weight(1f) gives the subject the width left after the back icon. A long subject
                // is cut to one line with an ellipsis.
                Text(open.subject, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The body scrolls on its own while the header row above stays in place.
            Column(Modifier.padding(horizontal = 20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SmallText(mailPeer(controller, open))
                Text(open.body)
            }
        }
    } else Column(Modifier.fillMaxSize()) {
        AppHeader("Mail", onAppearance, onLock, state.accountName, onAccount)
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Starts a new mail by setting compose to an empty MailItem. The list and reading view
            // are replaced until the composer clears compose.
            SkinButton({ compose.value = MailItem() }, enabled = !state.busy, content = composeButton)
            Spacer(Modifier.weight(1f))
            // The Box anchors the DropdownMenu to the options icon, so the menu opens next to it.
            Box {
                IconButton({ options.value = true }, content = mailOptionsIcon)
                DropdownMenu(options.value, { options.value = false }) {
                    DropdownMenuItem(text = refreshText, onClick = { options.value = false; controller.reload() })
                    // Each entry closes the menu first. Opening the external mailbox also asks it
                    // to refresh, so the dialog starts loading as it appears.
                    DropdownMenuItem(text = externalMailboxText, onClick = { options.value = false; external.value = true; controller.externalMail.refresh() })
                }
            }
        }
        // Sorting builds a new list on every recomposition and leaves state.mail in its own order.
        val items = state.mail.sortedWith(MailTimeDescendingComparator())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            // Keying rows by id keeps each row's composition state with the same mail when the
            // sorted order changes.
            items(items.size, key = { items[it].id }) {
                // MailItemContent receives the whole sorted list and is invoked with this item
                // scope and the row index, which must lie within items.
                MailItemContent(items, controller.externalMail, state.busy, compose, selected, controller)(this, it)
                itemDivider()
            }
        }
    }
    // This dialog sits outside the if chain, so it can appear over the list, the reading view or
    // the composer while external is true.
    if (external.value) AlertDialog(
        onDismissRequest = { external.value = false },
        confirmButton = { TextButton({ external.value = false }, content = closeExternalMailboxButton) },
        title = externalMailboxTitle,
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { ExternalMailPanel(controller.externalMail) } },
    )
}

// The recipient as shown: the chat's title for internal mail, the address for external mail.
private fun mailPeer(controller: CommunicationsController, item: MailItem) =
    if (item.external) item.recipient else controller.state.chats.firstOrNull { it.ref == item.peer }?.title ?: item.peer

/**
 * One inbox row: the subject and a second line with the kind and the peer, plus a menu for drafts.
 * The caller owns expanded, so the menu's open state lives outside this composable. For example,
 * an internal draft to a chat titled Équipe with a blank subject shows "Sans objet" over
 * "Brouillon · Équipe".
 */
@Composable
internal fun MailItemDetails(item: MailItem, expanded: MutableState<Boolean>, controller: CommunicationsController) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.subject.ifBlank { "Sans objet" }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The draft check comes first, so an external draft shows only the "Brouillon · "
            // prefix. Internal non-draft mail has no prefix.
            SmallText((if (item.draft) "Brouillon · " else if (item.external) "Externe · " else "") + mailPeer(controller, item))
        }
        // Only a draft has actions: it can be discarded.
        if (item.draft) Box {
            IconButton(ShowActionsAction(expanded), content = draftActionsIcon)
            DropdownMenu(expanded.value, HideActionsAction(expanded)) { ActionMenuContent(controller, item, expanded)(this) }
        }
    }
}

// Edits a copy of the opened mail; leaving with changes asks whether to keep them as a draft.
@Composable
private fun MailComposer(controller: CommunicationsController, original: MailItem, compose: MutableState<MailItem?>) {
    val state = controller.state
    // Keyed on original.id, so opening a different mail resets the working copy. Recompositions
    // with the same id keep the edits.
    val item = remember(original.id) { mutableStateOf(original) }
    // True while the correspondent picker dialog is open.
    val contacts = remember { mutableStateOf(false) }
    // True while the keep-or-discard question is shown.
    val leaving = remember { mutableStateOf(false) }
    // Compares the working copy with original through equals. Any difference asks first. An
    // untouched copy just clears compose, which returns to the screen beneath.
    val close = { if (item.value != original) leaving.value = true else compose.value = null }
    // Back and the top icon share close, so both leave the same way and ask the same question.
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize()) {
        IconButton(close, Modifier.padding(horizontal = 6.dp), content = closeComposeIcon)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                OutlinedButton({ contacts.value = true }, enabled = !state.busy) {
                    // Shows the matching chat's title. When peer matches no chat in state.chats,
                    // the generic correspondent label is shown.
                    val peer = state.chats.firstOrNull { it.ref == item.value.peer }
                    if (peer != null) Text(peer.title) else yourCorrespondentTitle()
                }
            }
            // The limits are those MailItem keeps in the vault.
            item { OutlinedTextField(item.value.subject, { item.value = item.value.copy(subject = it.take(200)) }, Modifier.fillMaxWidth(), label = subjectLabel, singleLine = true) }
            // The body is cut the same way at 15,000 characters.
            item { OutlinedTextField(item.value.body, { item.value = item.value.copy(body = it.take(15_000)) }, Modifier.fillMaxWidth(), label = yourMailTitle, minLines = 6) }
            item(content = transmittedNote)
        }
        Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The composer closes as soon as saveDraft is called, without waiting for the
            // controller to finish.
            OutlinedButton({ controller.saveDraft(item.value); compose.value = null }, enabled = !state.busy, content = saveDraftButton)
            Spacer(Modifier.weight(1f))
            // Sending is enabled only once a correspondent is chosen. The composer closes only
            // when sendMail invokes the callback. Until then it stays open with its text.
            SkinButton({ controller.sendMail(item.value) { compose.value = null } }, enabled = !state.busy && item.value.peer.isNotEmpty()) { Text("Envoyer") }
        }
    }
    // The picker lists every chat. ContactItemContent gets the working copy and the dialog flag
    // for each index.
    if (contacts.value) AlertDialog(
        onDismissRequest = { contacts.value = false },
        confirmButton = { TextButton({ contacts.value = false }, content = closeCorrespondentButton) },
        title = yourCorrespondentTitle,
        text = {
            LazyColumn(Modifier.heightIn(max = 300.dp)) {
                // With no chats, the hint takes the place of the list, and items(0) adds no rows.
                if (state.chats.isEmpty()) item(content = addContactHint)
                items(state.chats.size) { ContactItemContent(state.chats, item, contacts)(this, it) }
            }
        },
    )
    // Dismissing only hides the question and keeps editing. "Enregistrer" saves the draft and
    // closes. "Quitter sans enregistrer" closes without saving.
    if (leaving.value) AlertDialog(
        onDismissRequest = { leaving.value = false },
        confirmButton = { TextButton({ leaving.value = false; controller.saveDraft(item.value); compose.value = null }, content = saveButton) },
        dismissButton = { TextButton({ leaving.value = false; compose.value = null }, content = discardButton) },
        title = keepDraftTitle,
        text = unsavedChangesText,
    )
}
