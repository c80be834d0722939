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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(controller: CommunicationsController, onAppearance: () -> Unit, onLock: () -> Unit, onAccount: () -> Unit, onCall: (String?) -> Unit) {
    val state = controller.state
    val searchQuery = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("Tout") }
    val showConfirm = remember { mutableStateOf(false) }
    val showAlert = remember { mutableStateOf(false) }
    val dialogText1 = remember { mutableStateOf("") }
    val dialogText2 = remember { mutableStateOf("") }
    // Keyed on the selected ref, so opening another conversation closes the details dialog instead
    // of carrying it over.
    val showDetails = remember(state.selected?.ref) { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    // Also keyed on the selected ref: switching conversations drops the unsent draft, so one
    // chat's text never lands in another.
    val messageDraft = remember(state.selected?.ref) { mutableStateOf("") }

    // Keyed on the controller. If it is replaced, the old one is told false before the new one is
    // told true, and leaving the screen always clears the flag.
    DisposableEffect(controller) {
        controller.setMessagesVisible(true)
        onDispose { controller.setMessagesVisible(false) }
    }
    val selected = state.selected
    // Back is only intercepted inside a conversation; on the list, system back falls through to
    // the caller.
    BackHandler(enabled = selected != null) { controller.back() }
    Column(Modifier.fillMaxSize()) {
        if (selected == null) {
            AppHeader("Messages", onAppearance, onLock, state.accountName, onAccount)
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty query is a substring of any string, so the link shows by default and
                // hides once the search no longer matches "Licence".
                if (filter.value == "Tout" && "Licence".contains(searchQuery.value, ignoreCase = true)) TextButton(onClick = LocalLicence.current) {
                    Text("Licence")
                }
                // The query is cut to 100 characters on each edit.
                SearchBox(searchQuery.value, { searchQuery.value = it.take(100) }, "Rechercher une conversation")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    listOf("Tout", "Non lus", "Groupes").forEach { tab ->
                        FilterChip(selected = filter.value == tab, onClick = { filter.value = tab }, label = { Text(tab) })
                    }
                }
        }
        val visibleChats = state.chats.filter { conversation ->
            val matchesFilter = when (filter.value) {
                "Non lus" -> conversation.unread
                "Groupes" -> conversation.ref.startsWith("#")
                else -> true
            }
            // Search matches the title only, ignoring case; an empty query keeps every chat that
            // passes the tab filter.
            conversation.title.contains(searchQuery.value, ignoreCase = true) && matchesFilter
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (visibleChats.isEmpty()) item {
                Column(Modifier.padding(vertical = 32.dp)) {
                    // An empty list with no chats at all invites a first contact. If chats exist
                    // but none match, it says nothing was found.
                    Text(if (state.chats.isEmpty()) "Commencez une discussion" else "Aucune discussion trouvée", style = MaterialTheme.typography.titleMedium)
                    SmallText(if (state.chats.isEmpty()) "Échangez une invitation avec votre correspondant." else "Les non-lus sont suivis sur cet appareil.")
                }
            }
            // Rows are keyed by ref, so each row's menu state stays with its conversation when
            // filtering or search reorders the list.
            items(visibleChats.size, key = { visibleChats[it].ref }) { local ->
                val conversation = visibleChats[local]
                val pin = local in state.pins
                val mute = local in state.mute
                var options by remember { mutableStateOf(false) }
                Card(Modifier.fillMaxWidth().combinedClickable(onClick = { controller.open(local) }, onLongClick = { options = true }), elevation = CardDefaults.cardElevation(2.dp)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(conversation.title, conversation.online)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text((if (pin) "⌖ " else "") + conversation.title, fontWeight = if (conversation.unread) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text((if (mute) "🔕 " else "") + conversation.preview, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        }
                        if (conversation.unread) Box(Modifier.size(10.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
                    }
                    DropdownMenu(expanded = options, onDismissRequest = { options = false }) {
                        // Each item changes one flag and passes null for the other.
                        DropdownMenuItem(text = { Text(if (pin) "Désépingler" else "Épingler") }, onClick = { controller.toggle(local, pins = !pin, mute = null); options = false })
                        DropdownMenuItem(text = { Text(if (mute) "Réactiver les notifications" else "Mettre en sourdine") }, onClick = { controller.toggle(local, mute = !mute, pins = null); options = false })
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { showAlert.value = true }, enabled = !state.busy) { Icon(Icons.Default.GroupAdd, null); Text("Rejoindre") }
            Spacer(Modifier.weight(1f))
            SkinButton({ showConfirm.value = true }, enabled = !state.busy) { Text("Composer") }
        }
        } else {
        val conversation = selected
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = controller::back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
                Avatar(conversation.title)
                Column(Modifier.weight(1f).padding(start = 10.dp)) { Text(conversation.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis); SmallText("Discussion chiffrée") }
                IconButton(onClick = { onCall(null) }, enabled = !state.busy) { Icon(Icons.Default.Call, "Appel audio") }
                Box { IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Default.MoreVert, "Actions") }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        DropdownMenuItem(text = { Text("Détails dangereux") }, leadingIcon = { Icon(Icons.Default.Warning, null) }, onClick = { showDetails.value = true; showMenu.value = false })
                        DropdownMenuItem(text = { Text("Compte") }, leadingIcon = { Icon(Icons.Default.Person, null) }, onClick = { onAccount(); showMenu.value = false })
                        DropdownMenuItem(text = { Text("Apparence") }, leadingIcon = { Icon(Icons.Default.Palette, null) }, onClick = { onAppearance(); showMenu.value = false })
                        DropdownMenuItem(text = { Text("Verrouiller") }, leadingIcon = { Icon(Icons.Default.Lock, null) }, onClick = { onLock(); showMenu.value = false })
                    }
                }
            }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            val messagesListState = rememberLazyListState()
            // The list starts with a header item, so the last message sits at lastIndex + 1.
            LaunchedEffect(conversation.ref, state.messages.lastOrNull()?.id) { if (state.messages.isNotEmpty()) messagesListState.scrollToItem(state.messages.lastIndex + 1) }
            LazyColumn(Modifier.weight(1f), state = messagesListState, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This empty item is the header that the scroll above counts, so every message
                // index is shifted by one.
                item {}
                items(state.messages.size, key = { state.messages[it].id }) { local ->
                    val message = state.messages[local]
                    // A message counts as one's own either by its flag or by the sender "vous".
                    val mine = message.mine || message.sender == "vous"
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                        Column(Modifier.fillMaxWidth(.78f).clip(RoundedCornerShape(18.dp)).background(if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 12.dp, vertical = 9.dp)) {
                            if (message.voice.isNotEmpty()) messageVoiceNote(message.voice)
                            if (message.post.isNotEmpty()) Text((if (mine) "Vous" else message.sender), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                            // A message with an attachment shows neither body nor placeholder
                            // here. The placeholder only appears when body, post and attachment
                            // are all empty.
                            if (message.body.isNotEmpty() && message.attachment.isEmpty()) Text(message.body)
                            else if (message.post.isEmpty() && message.attachment.isEmpty()) Text("Message assurant sans contenu lisible", fontWeight = FontWeight.SemiBold)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Date takes milliseconds since the epoch. Month names follow the
                                // device locale, e.g. "3 janv. 14:05" under French.
                                Text(SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(message.timestamp)), style = MaterialTheme.typography.labelSmall)
                                // Delivery status is shown only on one's own messages, and
                                // delivery 1 is drawn in the error colour.
                                if (mine) Text(deliveryText(message.delivery), style = MaterialTheme.typography.labelSmall, color = if (message.delivery == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
            }
            HorizontalDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                IconButton(onClick = controller::chooseAttachment, enabled = !state.busy) { Icon(Icons.Default.AttachFile, "Pièce jointe") }
                // The draft is capped at 12,000 characters. The field grows to four lines and then
                // scrolls.
                OutlinedTextField(messageDraft.value, { messageDraft.value = it.take(12000) }, modifier = Modifier.weight(1f), textStyle = MaterialTheme.typography.bodyMedium, label = { Text("Message") }, maxLines = 4, shape = MaterialTheme.shapes.large)
                // The button is disabled for blank drafts, so whitespace-only text is never sent;
                // otherwise the draft is passed as typed and then cleared.
                FilledIconButton(onClick = { controller.send(messageDraft.value); messageDraft.value = "" }, modifier = Modifier.size(48.dp), enabled = !state.busy && messageDraft.value.isNotBlank(), colors = IconButtonDefaults.filledIconButtonColors(containerColor = skinButtonColor(), contentColor = skinButtonContent())) { Icon(Icons.Default.Send, "Envoyer chiffré") }
            }
        }
    }
    // The typed identity is cleared only on confirm; cancelling keeps it for the next time the
    // dialog opens. Input is capped at 50,000 characters.
    if (showConfirm.value) AlertDialog(
        onDismissRequest = { showConfirm.value = false },
        confirmButton = {
            TextButton(onClick = {
                controller.compose(dialogText1.value)
                dialogText1.value = ""
                showConfirm.value = false
            }, enabled = !state.busy) { Text("COMPOSER") }
        },
        dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text("Annuler") } },
        title = { Text("Coller l'identité du correspondant") },
        text = { OutlinedTextField(dialogText1.value, { dialogText1.value = it.take(50_000) }, Modifier.fillMaxWidth(), minLines = 5, maxLines = 9) },
    )
    // Same retention as the compose dialog: cancel keeps the text, confirm clears it. Identifiers
    // are capped at 64 characters on one line.
    if (showAlert.value) AlertDialog(
        onDismissRequest = { showAlert.value = false },
        confirmButton = {
            TextButton(onClick = {
                controller.join(dialogText2.value)
                dialogText2.value = ""
                showAlert.value = false
            }, enabled = !state.busy) { Text("REJOINDRE") }
        },
        dismissButton = { TextButton(onClick = { showAlert.value = false }) { Text("Annuler") } },
        title = { Text("Rejoindre par identifiant") },
        text = { OutlinedTextField(dialogText2.value, { dialogText2.value = it.take(64) }, label = { Text("Identifiant") }, singleLine = true) },
    )
    // Needs a selected conversation as well as the flag, so leaving the chat hides the dialog even
    // if the flag is still set.
    if (showDetails.value && selected != null) AlertDialog(
        onDismissRequest = { showDetails.value = false },
        confirmButton = { TextButton(onClick = { showDetails.value = false }) { Text("Fermer") } },
        title = { Text("Sécurité de la conversation") },
        text = {
            LazyColumn(Modifier.heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Text("Le SolsaLio Server et le réseau ne voient que des ciphertexts ; le serveur ne détient pas les clés de cette discussion.", style = MaterialTheme.typography.bodyMedium)
                }
                items(state.messages.size, key = { state.messages[it].id }) { local ->
                    val message = state.messages[local]
                    val mine = message.mine || message.sender == "vous"
                    // A reveal is allowed for any incoming message, but for one's own only while
                    // delivery is 0.
                    val enabled = !state.busy && (mine && message.delivery == 0 || !mine)
                    // Incoming messages not yet opened are labelled as viewable once.
                    val destructive = !mine && !message.opened
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The prefix "1." marks one's own messages and "2." the correspondent's,
                        // with "déjà lu" added only to incoming messages already opened.
                        Text((if (mine) "1. Vous" else "2. ${selected.title}") + " • " + SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(message.timestamp)) + (if (!mine && message.opened) " • déjà lu" else ""), fontWeight = FontWeight.SemiBold)
                        if (message.post.isNotEmpty()) Text(message.post, style = MaterialTheme.typography.bodySmall)
                        if (message.voice.isNotEmpty()) messageVoiceNote(message.voice)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            OutlinedButton(onClick = { controller.revealMessage(message.id) }, enabled = enabled) { Text(if (destructive) "Voir une fois" else "Voir") }
                            OutlinedButton(onClick = { controller.jump(message.id) }, enabled = !state.busy) { Text("Aller") }
                            // The second argument is true for incoming messages. The dialog closes
                            // right after, so its list is never shown mid-change. The button is
                            // disabled at delivery 2.
                            TextButton(onClick = { controller.deleteMessage(message.id, !mine); showDetails.value = false }, enabled = !state.busy && message.delivery != 2) { Text("Effacer") }
                        }
                    }
                }
            }
        },
    )
}
