package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Draws a single chat message, including call invitations, urgent-wipe requests,
// parsed internal mail and attachment actions.
@Composable
private fun MessageBubble(
    message: ConversationMessage,
    direct: Boolean,
    controller: CommunicationsController,
    onCall: (String) -> Unit
) {
    // Only text with the "CMMAIL1:" prefix is parsed as mail. Invalid JSON after the prefix gives
    // null, so the message falls back to plain text.
    val mail = if (message.text.startsWith("CMMAIL1:")) {
        runCatching { JSONObject(message.text.removePrefix("CMMAIL1:")) }.getOrNull()
    } else null
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.sent) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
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
                // Branch order matters. Call invitations are checked first, then the wipe request,
                // then parsed mail, and anything else shows its raw text.
                if (message.text.startsWith("CMCALL1:")) {
                    Text("Invitation à une conférence privée", fontWeight = FontWeight.SemiBold)
                    // Only the receiver gets a join button, and the sender sees the label alone.
                    // The button passes the full message text, prefix included, and stays disabled
                    // while the controller is busy.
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
                    "Je demande un effacement d’urgence des données locales de SolsaLio. Seul le propriétaire peut le confirmer sur son appareil."
                ) {
                    // The request is recognised only in direct conversations and only by exact
                    // text match. Any change to the sent wording makes it show as ordinary text.
                    Text("Demande d’effacement local", fontWeight = FontWeight.SemiBold)
                    Text(
                        if (message.sent) "Le destinataire décide sur son appareil."
                        else "Vous pouvez ignorer cette demande. Pour effacer vos données, utilisez votre phrase d’urgence."
                    )
                    if (!message.sent) {
                        EmergencyEntry(
                            confirm = false
                        )
                    }
                } else if (mail != null) {
                    SmallText("Courrier interne")
                    // optString gives an empty string for a missing key, so a mail without subject
                    // or body still renders.
                    Text(mail.optString("subject"), fontWeight = FontWeight.SemiBold)
                    Text(mail.optString("body"))
                } else Text(message.text)
                message.attachment?.let { item ->
                    val status = when (item.status) {
                        "rcvInvitation" -> "À télécharger"
                        "sndComplete", "rcvComplete" -> "Transfert terminé"
                        else -> "Transfert : " + item.status
                    }
                    // Only rcvInvitation and rcvComplete lead to an action. Other statuses,
                    // including sndComplete, show text only, and unknown ones show the raw status
                    // name.
                    SmallText("${fileSize(item.size)} · $status")
                    // Beta transfer limit of 5 MiB
                    if (item.size > 5_242_880L) {
                        // The check is strictly greater, so a file of exactly 5 242 880 bytes (5 ×
                        // 1024 × 1024) keeps its buttons. Larger files never get an action,
                        // whatever their status.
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
