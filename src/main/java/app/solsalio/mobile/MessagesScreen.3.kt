package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
private fun DropdownItems(
    showOption: MutableState<Boolean>,
    showAdd: MutableState<Boolean>,
    invite: () -> Unit,
    acceptInvitation: () -> Unit,
    newGroup: () -> Unit,
) {
    // Every item sets showAdd to false before acting, so the menu closes before any follow-up
    // state opens.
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
            invite()
        },
    )
    DropdownMenuItem(
        text = { Text("Créer un nouveau groupe") },
        onClick = {
            showAdd.value = false
            acceptInvitation()
        },
    )
    DropdownMenuItem(
        text = { Text("Joindre un groupe") },
        onClick = {
            showAdd.value = false
            newGroup()
        },
    )
}

private fun selectSuggestion(
    value: String,
    input: MutableState<String>,
) {
    input.value = value
}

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
    newGroup: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SkinButton({ newGroup.value = false; controller.invite() }, enabled = !state.busy) { Text("Inviter un correspondant") }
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
    newGroup: MutableState<Boolean>,
) {
    // The field is cleared and the panel closed right after accept is called, without waiting for
    // any result, unlike sendMessage, which clears from the controller's callback.
    TextButton(
        { controller.accept(input.value); input.value = ""; newGroup.value = false },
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
    // The input is left in place here, so the name stays in the field after the panel closes.
    TextButton(
        { controller.createGroup(input.value); newGroup.value = false },
        enabled = !state.busy && input.value.isNotBlank(),
    ) { Text("Créer le groupe") }
}
