/*
 * Renders a Compose screen for plain-SMTP external mail, driven by state read from
 * ExternalMailController. It shows one of three views: an open message when controller.selected is
 * non-null, a mailbox-creation form when controller.address is null, and otherwise the inbox list
 * with a compose form. Draft fields live in remembered local state. Every action (refresh,
 * activate, read, send, saveAttachment, dismiss) is delegated to the controller, whose busy flag
 * disables most buttons. Any controller.error appears as a modal dialog over whichever view is
 * active.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ExternalMailPanel(controller: ExternalMailController) {
    // Draft fields use remember, not rememberSaveable, so their text is lost once the panel leaves
    // composition.
    var mailbox by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var acceptPlaintext by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Courriel externe", style = MaterialTheme.typography.titleLarge)
        Text("Le courriel ordinaire n'est pas chiffré de bout en bout. La passerelle et le fournisseur du destinataire peuvent voir son contenu et ses adresses. La copie reçue dans votre boîte est chiffrée pour votre appareil.")
        Text(controller.status)
        if (controller.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        TextButton(onClick = controller::refresh, enabled = !controller.busy) { Text("Actualiser les courriels") }
        // The selected message is checked before the address, so an open message hides both the
        // creation form and the inbox.
        val message = controller.selected
        if (message != null) {
            TextButton(onClick = controller::closeMessage) { Text("Retour à la liste") }
            Text(message.optString("subject"), style = MaterialTheme.typography.titleMedium)
            Text("De : ${message.optString("from")}")
            // The flag only adds a notice. The body is always passed to Text as raw characters,
            // whatever its format.
            if (message.optBoolean("bodyIsHtmlText")) {
                Text("Courriel HTML affiché en texte, sans chargement de contenu distant.", style = MaterialTheme.typography.bodySmall)
            }
            Text(message.optString("body"))
            val attachments = message.optJSONArray("attachments")
            if (attachments != null) {
                // The button passes the loop index, not the attachment object, so saveAttachment
                // must resolve it against the same selected message. If the attachments array is
                // absent, no buttons are shown.
                for (index in 0 until attachments.length()) {
                    val attachment = attachments.getJSONObject(index)
                    OutlinedButton(
                        onClick = { controller.saveAttachment(index) },
                        enabled = !controller.busy,
                    ) { Text("Chiffrer dans le coffre : ${attachment.optString("name")}") }
                }
            }
        } else if (controller.address == null) {
            // Input is lowercased and cut to 32 characters on every edit. For example, pasting 40
            // mixed-case characters keeps the first 32 in lower case.
            OutlinedTextField(mailbox, { mailbox = it.lowercase().take(32) }, label = { Text("Nom de la boîte") }, singleLine = true)
            Text("La clé privée de cette boîte sera conservée dans votre coffre. La perte de cette clé est définitive.", style = MaterialTheme.typography.bodySmall)
            SkinButton(onClick = { controller.activate(mailbox) }, enabled = !controller.busy && mailbox.isNotBlank()) { Text("Créer la boîte chiffrée") }
        } else {
            Text("Messages reçus", style = MaterialTheme.typography.titleMedium)
            // Items are labelled only by position, so the third reads "Ouvrir le message 3". No
            // field of the item is displayed.
            controller.messages.forEachIndexed { index, item ->
                OutlinedButton(
                    onClick = { controller.read(item) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !controller.busy,
                ) { Text("Ouvrir le message ${index + 1}") }
            }
            if (controller.messages.isEmpty()) Text("Aucun courriel reçu.")
            HorizontalDivider()
            Text("Écrire un courriel externe", style = MaterialTheme.typography.titleMedium)
            // Caps apply on each edit: 254 characters for the address, 200 for the subject and
            // 10,000 for the body. Longer pasted text is truncated without notice.
            OutlinedTextField(to, { to = it.take(254) }, label = { Text("Adresse du destinataire") }, singleLine = true)
            OutlinedTextField(subject, { subject = it.take(200) }, label = { Text("Sujet") }, singleLine = true)
            OutlinedTextField(body, { body = it.take(10_000) }, label = { Text("Message") }, maxLines = 8)
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(acceptPlaintext, { acceptPlaintext = it })
                Text("J'accepte d'envoyer ce courriel par SMTP ordinaire, sans chiffrement de bout en bout.")
            }
            SkinButton(
                onClick = {
                    controller.send(to, subject, body) {
                        body = ""
                        subject = ""
                        acceptPlaintext = false
                    }
                },
                enabled = !controller.busy && acceptPlaintext && to.isNotBlank() && body.isNotBlank(),
            ) { Text("Envoyer par SMTP ordinaire") }
        }
    }
    // The dialog sits outside the Column, so it shows over any of the three views. Both ways of
    // closing it call controller.dismiss.
    controller.error?.let { message ->
        AlertDialog(
            onDismissRequest = controller::dismiss,
            confirmButton = { TextButton(onClick = controller::dismiss) { Text("D'accord") } },
            title = { Text("Action impossible") },
            text = { Text(message) },
        )
    }
}
