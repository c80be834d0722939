/*
 * Renders the communications panel from the controller's state. While not connected it shows the
 * connection screen; once connected it shows the mail screen or the messages screen, depending on
 * the mail flag. Dialogs for errors, a prepared invitation, peer verification and photo sharing
 * appear whenever their state field is non-null, and they close through controller.dismiss. The
 * account details dialog is local UI state instead, opened by each screen's account callback and
 * closed by AccountDetails. AccountDetails shows the identifier, allows only a change of its
 * letter case, and offers a licence switch.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CommunicationsPanel(
    controller: CommunicationsController,
    mail: Boolean,
    onAppearance: () -> Unit = {},
    onLock: () -> Unit = {},
    onCall: (String?) -> Unit,
) {
    val state = controller.state
    // Held here rather than in the controller, so it resets only when this composable leaves the
    // composition.
    var showAccount by remember { mutableStateOf(false) }
    if (!state.connected) ConnectionScreen(controller, mail, onAppearance, onLock) { showAccount = true }
    else if (mail) MailScreen(controller, onAppearance, onLock) { showAccount = true }
    else MessagesScreen(controller, onAppearance, onLock, { showAccount = true }, onCall)
    // The error text comes straight from state.error; both dismissing and the button call
    // controller.dismiss.
    state.error?.let { AlertDialog(onDismissRequest = controller::dismiss, confirmButton = { TextButton(onClick = controller::dismiss) { Text("Compris") } }, title = { Text("Action impossible") }, text = { Text(it) }) }
    if (showAccount) AccountDetails(controller) { showAccount = false }
    state.invitation?.let { AlertDialog(onDismissRequest = controller::dismiss, confirmButton = { TextButton(onClick = controller::dismiss) { Text("Fermer") } }, title = { Text("Invitation préparée") }, text = { SelectionContainer { Text(it) } }) }
    state.verification?.let { verification ->
        var code by remember(verification.ref, verification.code) { mutableStateOf("") }
        // Vérifier stays disabled while the controller is busy or until verification.accepts
        // returns true for the typed code.
        AlertDialog(onDismissRequest = controller::dismiss, confirmButton = { TextButton(onClick = { controller.verifyPeer(code) }, enabled = !state.busy && verification.accepts(code)) { Text("Vérifier") } }, dismissButton = { TextButton(onClick = controller::dismiss) { Text("Plus tard") } }, title = { Text("Vérifier ${verification.name}") }, text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(if (verification.verified) "Contact vérifié sur cet appareil" else "Identité à vérifier")
                Text("Rencontrez votre contact ou appelez-le à un numéro que vous connaissez. Comparez le code affiché sur vos deux appareils.")
                SelectionContainer { Text(verification.code) }
                // Whitespace is collapsed; input longer than 180 characters or with anything but digits and spaces is ignored.
                OutlinedTextField(code, { val value = it.replace(Regex("\\s+"), " "); if (value.length <= 180 && value.all { char -> char in '0'..'9' || char == ' ' }) code = value }, label = { Text("Saisir le code du correspondant") }, maxLines = 4)
                verification.feedback?.let { Text(it) }
                // This line appears only when the contact is both pinned and verified.
                if (verification.pinned && verification.verified) Text("SolsaLio contrôlera ce code avant vos prochains envois directs.")
            }
        })
    }
    // Each file button sends that file and is disabled while busy. The list is capped at 300 dp,
    // and an empty list shows a hint to add a file in the Coffre tab first.
    state.sharing?.let { files -> AlertDialog(onDismissRequest = controller::dismiss, confirmButton = { TextButton(onClick = controller::dismiss) { Text("Fermer") } }, title = { Text("Partager une photo") }, text = { Column { Text("La copie est transmise au correspondant. Il pourra la conserver. Seuls les fichiers de 5 Mio maximum sont proposés."); LazyColumn(Modifier.heightIn(max = 300.dp)) { items(files.size) { index -> val file = files[index]; TextButton(onClick = { controller.sendAttachment(file) }, enabled = !state.busy) { Text(file.name) } } }; if (files.isEmpty()) Text("Ajoutez d'abord un petit fichier dans l'onglet Coffre.") } }) }
}

@Composable
fun AccountDetails(controller: CommunicationsController, onClose: () -> Unit) {
    val state = controller.state
    val changeLicence = LocalLicence.current
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClick = onClose) { Text("Fermer") } }, title = { Text("Détails du compte") }, text = {
        Column(modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The dialog closes before the licence callback from LocalLicence runs.
            OutlinedButton(onClick = { onClose(); changeLicence() }) { Text("Changer de licence") }
            Text(state.accountName?.let { "Identifiant : $it" } ?: "Appareil activé sans identifiant de compte. Pour en réserver un, verrouillez puis choisissez Créer un compte à l’accueil.")
            state.accountName?.let { current ->
                val input = remember(current) { mutableStateOf(state.accountName!!) }
                // Capped at 32 characters, the most the pattern below allows.
                OutlinedTextField(input.value, { input.value = it.take(32) }, label = { Text("Casse de l’identifiant") }, singleLine = true)
                // Requires a letter followed by 2 to 31 letters, digits, underscores or hyphens.
                // With "moncompte" stored, "MonCompte" enables the button, but "moncompte2" fails
                // the case-insensitive match and "moncompte" is unchanged.
                val canChange = !state.busy && input.value != state.accountName && input.value.equals(state.accountName, ignoreCase = true) && input.value.matches(Regex("[A-Za-z][A-Za-z0-9_-]{2,31}"))
                TextButton(onClick = { controller.changeAccountCase(input.value) }, enabled = canChange) { Text("Appliquer la casse") }
                SmallText("Seule la casse peut changer ici. MonCompte et moncompte restent le même compte.")
            }
            Text(if (state.skinAdmin) "Rôle : administrateur des skins" else "Rôle : utilisateur")
            Text("Empreinte publique de cet appareil", style = MaterialTheme.typography.labelMedium)
            // A null deviceId shows an empty line.
            SelectionContainer { Text(state.deviceId.orEmpty(), style = MaterialTheme.typography.bodySmall) }
            Text("Cette empreinte n’est pas une clé privée. La perte des clés de cet appareil est définitive.", style = MaterialTheme.typography.bodySmall)
        }
    })
}
