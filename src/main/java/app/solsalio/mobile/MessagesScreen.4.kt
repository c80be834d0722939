package app.solsalio.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

fun LazyListScope.messagesScreenLambda40(
    conversation: Conversation,
    state: CommunicationsState,
    peerDisappearingOffered: MutableState<Boolean>,
    controller: CommunicationsController,
    hiddenMembers: MutableState<Boolean>,
) {
    item { SmallText(conversation.quantumStatus) }
    // Refs starting with "@" are direct contacts, "#" are groups
    if (conversation.ref.startsWith("@")) {
        item {
            // 60 seconds gives the one-minute offer, and the offered flag is cleared once it is
            // sent.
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
            SmallText(conversation.timerStatus.orEmpty())
            SmallText("Proposez une durée pour les nouveaux messages. Votre contact doit aussi autoriser la minuterie. Une copie enregistrée séparément peut être conservée.")
            Row {
                // Durations are in seconds, matching the labels: 3600 is one hour, 86400 one day,
                // 604800 seven days. These buttons stay disabled while state.busy is true.
                listOf(3600 to "1 h", 86400 to "24 h", 604800 to "7 j").forEach { (value, label) -> TextButton(onClick = remember(controller, value) { { controller.offerDisappearing(value) } }, enabled = !state.busy) { Text(label) } }
            }
            // Unlike the offers, this assigns null directly instead of calling a controller
            // method.
            TextButton(onClick = remember(controller) { { controller.disappearing = null } }, enabled = !state.busy) { Text("Désactiver") }
        }
    }
    item { SmallText("Expiration globale de nouvelles conversations") }
    item {
        Row {
            // These use the same second values as the per-contact timer, but go through expire()
            // and ignore state.busy.
            listOf(3600 to "1 h", 86400 to "24 h", 604800 to "7 jours").forEach { (value, label) ->
                TextButton(onClick = remember(controller, value, peerDisappearingOffered) { { controller.expire(value); peerDisappearingOffered.value = false } }) { Text(label) }
            }
        }
    }
    if (conversation.ref.startsWith("#")) {
        item {
            TextButton(onClick = remember(controller, peerDisappearingOffered) { { controller.joinGroup(); peerDisappearingOffered.value = false } }) { Text("Rejoindre / GROUPJOIN solsalio-sign") }
        }
        // Every chat whose ref starts with "@" is listed, not only this group's members, so the
        // list is empty when there are no direct contacts.
        val visibleMembers = state.chats.filter { chat -> chat.ref.startsWith("@") }
        items(visibleMembers) { member ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                SmallText(member.ref, Modifier.weight(1f))
                // Keying remember on member.ref gives each row its own lambda, sending "KICK" or
                // "PROMOTE" for that ref.
                TextButton(onClick = remember(controller, member.ref, peerDisappearingOffered) { { controller.adminGroup("KICK", member.ref); peerDisappearingOffered.value = false } }) { Text("Retirer") }
                TextButton(onClick = remember(controller, member.ref, peerDisappearingOffered) { { controller.adminGroup("PROMOTE", member.ref); peerDisappearingOffered.value = false } }) { Text("Admin") }
            }
        }
    }
}
