package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private const val LOCAL_ERASURE_REQUEST =
    "Je demande un effacement d\u2019urgence des donn\u00e9es locales de SolsaLio. Seul le propri\u00e9taire peut le confirmer sur son appareil."

// Connection screen: header, licence action, status and error texts, and the connect button.
@Composable
fun ConnectionScreen(
    controller: CommunicationsController, mail: Boolean, onAppearance: () -> Unit,
    onLock: () -> Unit, onAccount: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        AppHeader(if (mail) "Mail" else "Messages", onAppearance, onLock, onAccount = onAccount)
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The Licence action appears only in the Messages variant, never in Mail.
            if (!mail) {
                TextButton(onClick = LocalLicence.current) {
                    Text("Licence")
                }
            }
            Text(controller.state.status)
            controller.state.error?.let { Text(it) }
            // A null account name becomes empty, so the blank fallback below applies.
            val accountName = controller.state.accountName ?: ""
            // The click lambda is remembered per controller and account name, so a changed name
            // builds a new one. The button stays disabled while busy, so no second connect starts
            // meanwhile.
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
