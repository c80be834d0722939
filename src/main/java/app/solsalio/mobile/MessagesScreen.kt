/*
 * Builds the Compose UI for the connection screen, the chat list and a single conversation, all
 * reading CommunicationsController.state and turning user actions into controller calls or the
 * screen's callbacks. MessagesScreen switches between list and thread on state.selected. It keeps
 * each dialog's visibility and input in remembered MutableState values, several of them keyed by
 * the selected ref so they reset when another conversation opens. MessageBubble draws one message
 * and tells call invitations, exact local-erasure requests, CMMAIL1 JSON mail and plain text
 * apart, then adds attachment actions. Refs starting with "@" are treated as direct contacts and
 * "#" as groups throughout.
 */
package app.solsalio.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Exact text of the local-erasure request. EmergencyWipeSection writes it into the message draft,
 * and MessageBubble treats a direct message as a wipe request only when its text equals this
 * constant character for character.
 */
private const val LOCAL_ERASURE_REQUEST =
    "Je demande un effacement d\u2019urgence des donn\u00e9es locales de SolsaLio. Seul le propri\u00e9taire peut le confirmer sur son appareil."

// Connection screen: header, licence action, status and error texts, and the connect button.
@Composable
fun ConnectionScreen(
    controller: CommunicationsController, mail: Boolean, onAppearance: () -> Unit,
    onLock: () -> Unit, onAccount: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        // The header title is the only part that depends on mail, apart from the licence button
        // below, which appears only in messages mode.
        AppHeader(if (mail) "Mail" else "Messages", onAppearance, onLock, onAccount = onAccount)
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!mail) {
                // LocalLicence.current is read during composition and used directly as the click
                // handler.
                TextButton(onClick = LocalLicence.current) {
                    Text("Licence")
                }
            }
            // Status and error come straight from controller state, so they update on
            // recomposition as the controller changes them.
            Text(controller.state.status)
            controller.state.error?.let { Text(it) }
            // A missing account name becomes an empty string here, so the blank fallback inside
            // the click lambda covers both null and blank names.
            val accountName = controller.state.accountName ?: ""
            // The click lambda is remembered per controller and accountName, so it is rebuilt when
            // the account name changes. The button is disabled while the controller is busy, which
            // blocks repeated connect attempts.
            SkinButton(
                remember(controller, accountName) {
                    // Falls back to the app name when no account name is set
                    { controller.connect(accountName.ifBlank { "SolsaLio" }) }
                },
                enabled = !controller.state.busy
            ) {
                Text("Connect")
            }
        }
    }
}

/**
 * Shows the chat list when state.selected is null and the open conversation otherwise. Dialog
 * flags live at this level, and the dialogs are drawn after the main column, so each dialog can
 * appear over either mode.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(controller: CommunicationsController, onAppearance: () -> Unit, onLock: () -> Unit, onAccount: () -> Unit, onCall: (String?) -> Unit) {
    val state = controller.state
    val searchQuery = remember { mutableStateOf("") }
    // Filter values are the same strings as the chip labels, and the when in visibleChats matches
    // on those exact strings.
    val filter = remember { mutableStateOf("Tout") }
    val showConfirm = remember { mutableStateOf(false) }
    val showAlert = remember { mutableStateOf(false) }
    val pastedIdentity = remember { mutableStateOf("") }
    val joinIdentifier = remember { mutableStateOf("") }
    // Keyed by the selected ref, so opening another conversation closes the details dialog instead
    // of carrying it over.
    val showDetails = remember(state.selected?.ref) { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    // The draft is keyed by the selected ref as well: text typed in one conversation is dropped on
    // switching, not sent to the next.
    val messageDraft = remember(state.selected?.ref) { mutableStateOf("") }
    // The add menu and its contact and group dialogs, each with its own input.
    val showAdd = remember { mutableStateOf(false) }
    val showContact = remember { mutableStateOf(false) }
    val showGroup = remember { mutableStateOf(false) }
    val invitationInput = remember { mutableStateOf("") }
    val groupName = remember { mutableStateOf("") }
    val peerDisappearingOffered = remember(state.selected?.ref) { mutableStateOf(false) }
    val hiddenMembers = remember(state.selected?.ref) { mutableStateOf(false) }

    // Tells the controller the messages screen is on display while it is composed, and clears the
    // flag when it leaves. A new controller instance disposes the old registration before
    // registering again.
    DisposableEffect(controller) {
        controller.setMessagesVisible(true)
        onDispose { controller.setMessagesVisible(false) }
    }
    val selected = state.selected
    // System back closes the open conversation only while one is selected. On the list, back is
    // left to the default handling.
    BackHandler(enabled = selected != null) { controller.back() }
    Column(Modifier.fillMaxSize()) {
        if (selected == null) {
            AppHeader("Messages", onAppearance, onLock, state.accountName, onAccount)
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The licence button stays listed as if it were a chat: it shows only on the
                // "Tout" tab and only while the search text is a case-insensitive part of
                // "Licence". For example, "lic" keeps it and "abc" hides it.
                if (filter.value == "Tout" && "Licence".contains(searchQuery.value, ignoreCase = true)) TextButton(onClick = LocalLicence.current) {
                    Text("Licence")
                }
                // Search input is cut to 100 characters, so pasted text longer than that is
                // truncated as typed.
                SearchBox(searchQuery.value, { searchQuery.value = it.take(100) }, "Rechercher une conversation")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    listOf("Tout", "Non lus", "Groupes").forEach { tab ->
                        FilterChip(selected = filter.value == tab, onClick = { filter.value = tab }, label = { Text(tab) })
                    }
                }
        }
        // A chat is shown only if its title contains the search text, ignoring case, and it passes
        // the tab. For example, on "Groupes" with search "fam", a chat with ref "#x" and title
        // "Famille" shows, while "@y" titled "Famille" does not.
        val visibleChats = state.chats.filter { conversation ->
            val matchesFilter = when (filter.value) {
                "Non lus" -> conversation.unread
                "Groupes" -> conversation.ref.startsWith("#")
                else -> true
            }
            conversation.title.contains(searchQuery.value, ignoreCase = true) && matchesFilter
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The empty-state text tells two cases apart: no chats exist at all, or chats exist
            // but the filter or search hides all of them.
            if (visibleChats.isEmpty()) item {
                Column(Modifier.padding(vertical = 32.dp)) {
                    Text(if (state.chats.isEmpty()) "Commencez une discussion" else "Aucune discussion trouvée", style = MaterialTheme.typography.titleMedium)
                    SmallText(if (state.chats.isEmpty()) "Échangez une invitation avec votre correspondant." else "Les non-lus sont suivis sur cet appareil.")
                }
            }
            // Rows are keyed by ref, so each row stays with its conversation when filtering or
            // search reorders the list.
            items(visibleChats.size, key = { visibleChats[it].ref }) { index ->
                ChatListItemContent(visibleChats, controller, state)(this, index)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // "Rejoindre" opens the same join-by-identifier dialog as the "Joindre un groupe" menu
            // entry.
            OutlinedButton(onClick = { showAlert.value = true }, enabled = !state.busy) { Icon(Icons.Default.GroupAdd, null); Text("Rejoindre") }
            Spacer(Modifier.weight(1f))
            Box {
                SkinButton({ showAdd.value = true }, enabled = !state.busy, content = ComposableSingletonsMessagesScreenKt.addContactButtonContent)
                DropdownMenu(expanded = showAdd.value, onDismissRequest = { showAdd.value = false }) {
                    // Menu entries map to dialogs in order: invite opens the contact dialog,
                    // accept opens the paste-identity dialog, create opens the group dialog, and
                    // join opens the join dialog.
                    DropdownItems(showContact, showAdd, { showConfirm.value = true }, { showGroup.value = true }, { showAlert.value = true })
                }
            }
        }
        } else {
        // Conversation mode: header with back, call and actions menu, then the message list, then
        // the composer row.
        val conversation = selected
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = controller::back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
                Avatar(conversation.title)
                Column(Modifier.weight(1f).padding(start = 10.dp)) { Text(conversation.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis); SmallText("Discussion chiffrée") }
                // The header call button passes null, while call-invitation bubbles pass the
                // invitation text through onCall.
                IconButton(onClick = { onCall(null) }, enabled = !state.busy, content = ComposableSingletonsMessagesScreenKt.videoCallIcon)
                Box { IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Default.MoreVert, "Actions") }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        // Every menu action also sets showMenu to false, so the menu closes
                        // whichever entry is chosen.
                        DropdownMenuItem(text = ComposableSingletonsMessagesScreenKt.detailsMenuLabel, leadingIcon = { Icon(Icons.Default.Warning, null) }, onClick = { showDetails.value = true; showMenu.value = false })
                        DropdownMenuItem(text = { Text("Compte") }, leadingIcon = { Icon(Icons.Default.Person, null) }, onClick = { onAccount(); showMenu.value = false })
                        DropdownMenuItem(text = { Text("Apparence") }, leadingIcon = { Icon(Icons.Default.Palette, null) }, onClick = { onAppearance(); showMenu.value = false })
                        DropdownMenuItem(text = { Text("Verrouiller") }, leadingIcon = { Icon(Icons.Default.Lock, null) }, onClick = { onLock(); showMenu.value = false })
                    }
                }
            }
            // The progress bar takes space only while busy, so the message list shifts down by its
            // height during operations.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // This list state belongs to the conversation branch, so closing and reopening a
            // conversation gives a fresh state. For example, with 10 messages the effect below
            // scrolls to index 10, because the header takes index 0 and the messages take 1 to 10.
            val messagesListState = rememberLazyListState()
            // The list starts with a header item, so the last message sits at lastIndex + 1.
            LaunchedEffect(conversation.ref, state.messages.lastOrNull()?.id) { if (state.messages.isNotEmpty()) messagesListState.scrollToItem(state.messages.lastIndex + 1) }
            LazyColumn(Modifier.weight(1f), state = messagesListState, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This header item is the one the scroll above counts, so every message index is
                // shifted by one.
                item(content = ComposableSingletonsMessagesScreenKt.recentHistoryHeader)
                // Messages are keyed by id, so ids must be unique within a conversation. The
                // visibility check in markMessageRead also looks for this id as the item key.
                items(state.messages.size, key = { state.messages[it].id }) { index ->
                    MessageItemContent(state.messages, conversation, messagesListState, controller, onCall)(this, index)
                }
            }
            HorizontalDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                IconButton(onClick = controller::chooseAttachment, enabled = !state.busy) { Icon(Icons.Default.AttachFile, "Pièce jointe") }
                // The draft is capped at 12000 characters as it is typed, and the field grows to
                // at most 4 lines before it scrolls.
                OutlinedTextField(messageDraft.value, { messageDraft.value = it.take(12000) }, modifier = Modifier.weight(1f), textStyle = MaterialTheme.typography.bodyMedium, label = { Text("Message") }, maxLines = 4, shape = MaterialTheme.shapes.large)
                // The button is disabled for blank drafts, so whitespace-only text is never sent;
                // otherwise the draft is passed as typed and cleared once the controller has sent it.
                FilledIconButton(onClick = { sendMessage(controller, messageDraft) }, modifier = Modifier.size(48.dp), enabled = !state.busy && messageDraft.value.isNotBlank(), colors = IconButtonDefaults.filledIconButtonColors(containerColor = skinButtonColor(), contentColor = skinButtonContent())) { Icon(Icons.Default.Send, "Envoyer chiffré") }
            }
        }
    }
    // The pasted identity, capped at 50,000 characters, goes to controller.accept. The field is
    // then cleared and the dialog closed right after the call, without waiting for a result.
    // Confirming is blocked only while busy.
    if (showConfirm.value) AlertDialog(
        onDismissRequest = { showConfirm.value = false },
        confirmButton = {
            TextButton(onClick = {
                controller.accept(pastedIdentity.value)
                pastedIdentity.value = ""
                showConfirm.value = false
            }, enabled = !state.busy) { Text("COMPOSER") }
        },
        dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text("Annuler") } },
        title = { Text("Coller l'identité du correspondant") },
        text = { OutlinedTextField(pastedIdentity.value, { pastedIdentity.value = it.take(50_000) }, Modifier.fillMaxWidth(), minLines = 5, maxLines = 9) },
    )
    // The join identifier is capped at 64 characters and single-line. Confirming passes it to
    // controller.join, then clears it and closes the dialog.
    if (showAlert.value) AlertDialog(
        onDismissRequest = { showAlert.value = false },
        confirmButton = {
            TextButton(onClick = {
                controller.join(joinIdentifier.value)
                joinIdentifier.value = ""
                showAlert.value = false
            }, enabled = !state.busy) { Text("REJOINDRE") }
        },
        dismissButton = { TextButton(onClick = { showAlert.value = false }) { Text("Annuler") } },
        title = { Text("Rejoindre par identifiant") },
        text = { OutlinedTextField(joinIdentifier.value, { joinIdentifier.value = it.take(64) }, label = { Text("Identifiant") }, singleLine = true) },
    )
    // Shown only while a conversation is selected. Because showDetails is keyed by the selected
    // ref, switching conversations also hides it. The content scrolls inside a 440 dp height cap.
    if (showDetails.value && selected != null) AlertDialog(
        onDismissRequest = { showDetails.value = false },
        confirmButton = { TextButton(onClick = { showDetails.value = false }) { Text("Fermer") } },
        title = { Text("Sécurité de la conversation") },
        text = {
            LazyColumn(Modifier.heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Text("Le SolsaLio Server et le réseau ne voient que des ciphertexts ; le serveur ne détient pas les clés de cette discussion.", style = MaterialTheme.typography.bodyMedium)
                }
                // Comparing the security code and the wipe request concern a direct contact only.
                if (selected.ref.startsWith("@")) item { TextButton({ confirmWipe(controller, showDetails) }, content = ComposableSingletonsMessagesScreenKt.compareSecurityCodeLabel) }
                // Shared detail rows come from conversationDetailsItems. They are appended after
                // the security-code button and before the group member list or the wipe section.
                conversationDetailsItems(selected, state, peerDisappearingOffered, controller, hiddenMembers)
                // A group's details offer each direct contact as a new member.
                if (selected.ref.startsWith("#")) state.chats.filter { it.ref.startsWith("@") }.let { contacts ->
                    items(contacts.size) { AddMemberItemContent(contacts, controller, showDetails)(this, it) }
                }
                // The wipe section receives the message draft, so the request text lands in the
                // composer and is sent only through the normal send button.
                if (selected.ref.startsWith("@")) item { EmergencyWipeSection(showDetails, messageDraft) }
            }
        },
    )
    // Invite dialog: InviteCard offers both creating an invitation and pasting a received one, and
    // InviteConfirmButton accepts the pasted text.
    if (showContact.value) AlertDialog(
        onDismissRequest = { showContact.value = false },
        confirmButton = { InviteConfirmButton(controller, state, invitationInput, showContact) },
        dismissButton = { TextButton({ showContact.value = false }, content = ComposableSingletonsMessagesScreenKt.contactCancelLabel) },
        title = ComposableSingletonsMessagesScreenKt.newContactTitle,
        text = { InviteCard(controller, state, invitationInput, showContact) },
    )
    // A group name is at most 64 characters, as the engine accepts.
    if (showGroup.value) AlertDialog(
        onDismissRequest = { showGroup.value = false },
        confirmButton = { CreateGroupConfirmButton(controller, state, groupName, showGroup) },
        dismissButton = { TextButton({ showGroup.value = false }, content = ComposableSingletonsMessagesScreenKt.groupCancelLabel) },
        title = ComposableSingletonsMessagesScreenKt.createGroupTitle,
        text = { OutlinedTextField(groupName.value, { groupName.value = it.take(64) }, label = ComposableSingletonsMessagesScreenKt.groupNameLabel, singleLine = true) },
    )
}

// Opens a conversation by its place in the whole chat list, not in the filtered rows.
internal fun conversationClickAction(controller: CommunicationsController, conversation: Conversation) {
    // indexOf compares by equals, so a conversation with no equal entry in state.chats gives -1.
    controller.open(controller.state.chats.indexOf(conversation))
}

/**
 * Content of one chat-list row. An unread chat gets a bold title and a 10 dp dot in the theme's
 * primary colour; a read chat gets a medium-weight title and no dot.
 */
@Composable
internal fun conversationSurfaceContent(conversation: Conversation) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(conversation.title)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(conversation.title, fontWeight = if (conversation.unread) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The preview is cut to two lines with an ellipsis, so long last
                            // messages do not grow the row.
                            Text(conversation.preview, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        }
                        if (conversation.unread) Box(Modifier.size(10.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
                    }
}

// Adds the contact to the open group and closes the details.
internal fun conversationDetailsAction(controller: CommunicationsController, conversation: Conversation, details: MutableState<Boolean>) {
    // The details dialog is closed before addMember is called. The contact's own ref is passed,
    // and the group it joins is left to the controller.
    details.value = false
    controller.addMember(conversation.ref)
}

@Composable
internal fun conversationButtonLabel(conversation: Conversation) {
    // The button label is the contact's title, prefixed with "Ajouter".
    Text("Ajouter ${conversation.title}")
}

// A timed message is marked read once its bubble is on screen, which starts its timer.
internal suspend fun markMessageRead(controller: CommunicationsController, conversation: Conversation, message: ConversationMessage, scroll: LazyListState) {
    // Suspends until the message's id appears among the visible list keys. first { it } finishes
    // at the first true value, so the wait ends at most once per call.
    snapshotFlow { scroll.layoutInfo.visibleItemsInfo.any { it.key == message.id } }.first { it }
    // The selected ref is checked again after the wait, because the user may have left or switched
    // conversations while the bubble was off screen. revealMessage is called only if the same
    // conversation is still open.
    if (controller.state.selected?.ref == conversation.ref) controller.revealMessage(message.id)
}

private fun getWipeNote(state: MutableState<String>): String = state.value

private fun setWipeNote(state: MutableState<String>, value: String) { state.value = value }

private fun setShowWipeDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Four entries of the add menu. Each one first sets showAdd to false and only then opens its
 * target, so a single click never leaves the menu and a dialog open together.
 */
@Composable
private fun DropdownItems(
    showOption: MutableState<Boolean>,
    showAdd: MutableState<Boolean>,
    acceptInvitation: () -> Unit,
    createGroup: () -> Unit,
    joinGroup: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Inviter un correspondant") },
        onClick = {
            showAdd.value = false
            showOption.value = true
        },
    )
    DropdownMenuItem(
        text = { Text("Accepter une invitation") },
        onClick = {
            showAdd.value = false
            acceptInvitation()
        },
    )
    DropdownMenuItem(
        text = { Text("Créer un nouveau groupe") },
        onClick = {
            showAdd.value = false
            createGroup()
        },
    )
    DropdownMenuItem(
        text = { Text("Joindre un groupe") },
        onClick = {
            showAdd.value = false
            joinGroup()
        },
    )
}

private fun selectSuggestion(
    value: String,
    input: MutableState<String>,
) {
    input.value = value
}

/**
 * Because clearing happens only inside the callback, the typed text stays in the field until the
 * controller invokes it.
 */
private fun sendMessage(
    controller: CommunicationsController,
    input: MutableState<String>,
) {
    // The input is cleared from the controller's callback.
    controller.send(input.value) { input.value = "" }
}

@Composable
private fun InviteCard(
    controller: CommunicationsController,
    state: CommunicationsState,
    input: MutableState<String>,
    showContact: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The dialog is closed before controller.invite runs, so generating an invitation leaves
        // the dialog without using the pasted text.
        SkinButton({ showContact.value = false; controller.invite() }, enabled = !state.busy) { Text("Inviter un correspondant") }
        SmallText("Ou collez l’invitation de votre correspondant :")
        OutlinedTextField(
            input.value,
            { input.value = it.take(16_000) },
            label = { Text("Invitation reçue") },
            maxLines = 4,
        )
    }
}

@Composable
private fun InviteConfirmButton(
    controller: CommunicationsController,
    state: CommunicationsState,
    input: MutableState<String>,
    showContact: MutableState<Boolean>,
) {
    // Enabled only when not busy and the pasted text is not blank. Accepting clears the field and
    // closes the dialog in the same click.
    TextButton(
        { controller.accept(input.value); input.value = ""; showContact.value = false },
        enabled = !state.busy && input.value.isNotBlank(),
    ) { Text("Accepter") }
}

@Composable
private fun CreateGroupConfirmButton(
    controller: CommunicationsController,
    state: CommunicationsState,
    input: MutableState<String>,
    newGroup: MutableState<Boolean>,
) {
    // The group name is passed as typed. The field is not cleared here, so reopening the dialog
    // shows the previous name.
    TextButton(
        { controller.createGroup(input.value); newGroup.value = false },
        enabled = !state.busy && input.value.isNotBlank(),
    ) { Text("Créer le groupe") }
}

/**
 * Adds detail rows to the details list. Direct contacts get disappearing-message offers; every
 * conversation gets the global expiry row; groups get a join action and admin rows.
 */
fun LazyListScope.conversationDetailsItems(
    conversation: Conversation,
    state: CommunicationsState,
    peerDisappearingOffered: MutableState<Boolean>,
    controller: CommunicationsController,
    hiddenMembers: MutableState<Boolean>,
) {
    // The quantum status text is shown for every conversation, direct or group.
    item { SmallText(conversation.quantumStatus) }
    // Refs starting with "@" are direct contacts, "#" are groups
    if (conversation.ref.startsWith("@")) {
        item {
            // Offers a 60-second timer to the contact, which is the shortest choice listed.
            TextButton(onClick = remember(controller, peerDisappearingOffered) { { controller.offerDisappearing(60); peerDisappearingOffered.value = false } }) { Text("Proposer 1 min") }
        }
    }
    if (conversation.ref.startsWith("@")) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (peerDisappearingOffered.value) "Utilisateurs liés (3) FERMER" else "Utilisateurs liés (3) OUVRIR", Modifier.weight(1f))
                TextButton(onClick = { hiddenMembers.value = peerDisappearingOffered.value.not() }) { Text(if (peerDisappearingOffered.value) "Fermer" else "Ouvrir") }
            }
        }
    }
    if (conversation.ref.startsWith("@")) {
        item {
            Text("Messages éphémères")
            // A null timer status shows as an empty line.
            SmallText(conversation.timerStatus.orEmpty())
            SmallText("Proposez une durée pour les nouveaux messages. Votre contact doit aussi autoriser la minuterie. Une copie enregistrée séparément peut être conservée.")
            Row {
                // Values are seconds: 3600 is 1 h, 86400 is 24 × 3600, and 604800 is 7 × 86400.
                // Each button's lambda is remembered per controller and value.
                listOf(3600 to "1 h", 86400 to "24 h", 604800 to "7 j").forEach { (value, label) -> TextButton(onClick = remember(controller, value) { { controller.offerDisappearing(value) } }, enabled = !state.busy) { Text(label) } }
            }
            // Setting disappearing to null is how this screen turns the timer off.
            TextButton(onClick = remember(controller) { { controller.disappearing = null } }, enabled = !state.busy) { Text("Désactiver") }
        }
    }
    item { SmallText("Expiration globale de nouvelles conversations") }
    item {
        Row {
            // The global expiry uses the same second values as the per-contact offers, but calls
            // controller.expire instead of offerDisappearing.
            listOf(3600 to "1 h", 86400 to "24 h", 604800 to "7 jours").forEach { (value, label) ->
                TextButton(onClick = remember(controller, value, peerDisappearingOffered) { { controller.expire(value); peerDisappearingOffered.value = false } }) { Text(label) }
            }
        }
    }
    if (conversation.ref.startsWith("#")) {
        item {
            // Calls controller.joinGroup with no argument.
            TextButton(onClick = remember(controller, peerDisappearingOffered) { { controller.joinGroup(); peerDisappearingOffered.value = false } }) { Text("Rejoindre / GROUPJOIN solsalio-sign") }
        }
        // Rows are built from every direct contact in state.chats, not from a member list of this
        // group.
        items(state.chats.filter { chat -> chat.ref.startsWith("@") }) { member ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                SmallText(member.ref, Modifier.weight(1f))
                // Sends the "KICK" admin command with the contact's ref, and the next button sends
                // "PROMOTE" the same way.
                TextButton(onClick = remember(controller, member.ref, peerDisappearingOffered) { { controller.adminGroup("KICK", member.ref); peerDisappearingOffered.value = false } }) { Text("Retirer") }
                TextButton(onClick = remember(controller, member.ref, peerDisappearingOffered) { { controller.adminGroup("PROMOTE", member.ref); peerDisappearingOffered.value = false } }) { Text("Admin") }
            }
        }
    }
}

/**
 * Runs behind the security-code comparison button: it hides the details dialog first, then asks
 * the controller for verification.
 */
private fun confirmWipe(controller: CommunicationsController, state: MutableState<Boolean>) {
    setShowWipeDialog(state, false)
    controller.verification()
}

// Offers to prefill the emergency wipe request; only enabled while the note is still empty.
@Composable
private fun LazyItemScope.EmergencyWipeSection(state: MutableState<Boolean>, note: MutableState<String>) {
    // Reads the current draft. The button below is enabled only while the draft is blank, so it
    // never overwrites text the user has typed.
    val blank = getWipeNote(note).isBlank()
    // Pressing closes the details dialog and replaces the draft with LOCAL_ERASURE_REQUEST. The
    // label comes from the string resource R.string.seller_refund_request.
    androidx.compose.material3.TextButton(onClick = {
        setShowWipeDialog(state, false)
        setWipeNote(note, LOCAL_ERASURE_REQUEST)
    }, enabled = blank) { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.seller_refund_request)) }
    SmallText("Le destinataire décide sur son appareil avec sa phrase d’urgence.")
}

private fun applyDisappearing(controller: CommunicationsController, value: Int) { controller.disappearing = value }

// Draws a single chat message, including call invitations, urgent-wipe requests,
// parsed internal mail and attachment actions.
@Composable
internal fun MessageBubble(
    message: ConversationMessage,
    direct: Boolean,
    controller: CommunicationsController,
    onCall: (String) -> Unit
) {
    // Text starting with "CMMAIL1:" is parsed as JSON after the prefix is removed. For example,
    // CMMAIL1:{"subject":"A","body":"B"} shows A as the subject and B as the body. Malformed JSON
    // gives null, and the message falls through to plain text.
    val mail = if (message.text.startsWith("CMMAIL1:")) {
        runCatching { JSONObject(message.text.removePrefix("CMMAIL1:")) }.getOrNull()
    } else null
    // Sent messages align to the end and get a 12% primary tint; received ones align to the start
    // on the surface colour.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.sent) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Bubbles are capped at 310 dp wide, so long text wraps instead of spanning the screen.
        Surface(
            modifier = Modifier.widthIn(max = 310.dp),
            shape = MaterialTheme.shapes.medium,
            color = if (message.sent) MaterialTheme.colorScheme.primary.copy(alpha = .12f)
                else MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Call invitations are checked first, so a "CMCALL1:" message is never treated as
                // mail or a wipe request. Only received invitations get a join button, which
                // passes the full message text to onCall.
                if (message.text.startsWith("CMCALL1:")) {
                    Text("Invitation à une conférence privée", fontWeight = FontWeight.SemiBold)
                    if (!message.sent) {
                        TextButton(
                            onClick = remember(onCall, message) { { onCall(message.text) } },
                            enabled = !controller.state.busy
                        ) {
                            Icon(Icons.Filled.Call, null)
                            Spacer(Modifier.width(8.dp))
                            Text("Rejoindre")
                        }
                    }
                } else if (direct &&
                    message.text ==
                    LOCAL_ERASURE_REQUEST
                ) {
                    // Reached only when the chat is direct and the text equals the request
                    // constant exactly. The same text in a group, or with any change, is shown as
                    // plain text.
                    Text("Demande d’effacement local", fontWeight = FontWeight.SemiBold)
                    Text(
                        if (message.sent) "Le destinataire décide sur son appareil."
                        else "Vous pouvez ignorer cette demande. Pour effacer vos données, utilisez votre phrase d’urgence."
                    )
                    if (!message.sent) {
                        // Only the receiving side gets the EmergencyEntry, called with manage =
                        // false.
                        EmergencyEntry(
                            manage = false
                        )
                    }
                } else if (mail != null) {
                    SmallText("Courrier interne")
                    // optString returns an empty string for a missing key, so mail without a
                    // subject or body shows empty lines instead of failing.
                    Text(mail.optString("subject"), fontWeight = FontWeight.SemiBold)
                    Text(mail.optString("body"))
                } else Text(message.text)
                // The status maps "rcvInvitation" to "À télécharger", and "sndComplete" or
                // "rcvComplete" to "Transfert terminé". Any other status is shown raw after
                // "Transfert : ".
                message.attachment?.let { item ->
                    val status = when (item.status) {
                        "rcvInvitation" -> "À télécharger"
                        "sndComplete", "rcvComplete" -> "Transfert terminé"
                        else -> "Transfert : " + item.status
                    }
                    SmallText("${fileSize(item.size)} · $status")
                    // Beta transfer limit of 5 MiB
                    if (item.size > NativeAttachments.MAX) {
                        // The check is strict: an attachment exactly NativeAttachments.MAX in size
                        // still gets its action buttons. Larger ones show only this notice.
                        SmallText("Limite de bêta : 5 Mio")
                    } else when (item.status) {
                        "rcvInvitation" -> TextButton(
                            onClick = remember(controller, item) { { controller.receiveAttachment(item) } },
                            enabled = !controller.state.busy
                        ) { Icon(Icons.Filled.Download, null); Spacer(Modifier.width(8.dp)); Text("Télécharger") }
                        "rcvComplete" -> TextButton(
                            onClick = remember(controller, item) { { controller.saveAttachment(item) } },
                            enabled = !controller.state.busy
                        ) { Icon(Icons.Filled.Save, null); Spacer(Modifier.width(8.dp)); Text("Enregistrer") }
                    }
                }
            }
        }
    }
}

// Restarts ConnectionScreen with the same arguments on recomposition.
@Composable
private fun connectionScreenContent(controller: CommunicationsController, mail: Boolean, onAppearance: () -> Unit, onLock: () -> Unit, onAccount: () -> Unit) {
    ConnectionScreen(controller, mail, onAppearance, onLock, onAccount)
}

// Restarts MessageBubble with the same arguments on recomposition.
@Composable
private fun messageBubbleContent(message: ConversationMessage, direct: Boolean, controller: CommunicationsController, onCall: (String) -> Unit) {
    MessageBubble(message, direct, controller, onCall)
}

// Restarts MessagesScreen with the same arguments on recomposition.
@Composable
private fun messagesScreenContent(controller: CommunicationsController, onAppearance: () -> Unit, onLock: () -> Unit, onAccount: () -> Unit, onCall: (String?) -> Unit) {
    MessagesScreen(controller, onAppearance, onLock, onAccount, onCall)
}

private fun updateSearchText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateDraftText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateRecipientText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateSubjectText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateBodyText(state: MutableState<String>, s: String) {
    state.value = s
}

// Passes the bubble's text to the click handler.
private fun messageBubbleClick(onClick: (String) -> Unit, message: ConversationMessage) {
    onClick(message.text)
}
