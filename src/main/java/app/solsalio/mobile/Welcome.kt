/*
 * Builds the first-run welcome screen and a full-screen dialog for creating a test account.
 * WelcomeScreen keeps no state of its own: the caller passes in flags, and every button hands its
 * action back through a callback. AccountRegistration keeps the typed name and activation code in
 * remembered state and checks both on each recomposition. It passes them to onCreate only when
 * both checks pass and the caller is not busy. DeviceScan forwards its arguments unchanged to
 * NativeDeviceScan, so callers can use either name.
 */
package app.solsalio.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Draws the bundled image as pure decoration: the null contentDescription keeps it out of
 * accessibility output, and Crop fills the given bounds by cutting off whatever overflows instead
 * of leaving empty bars.
 */
@Composable
fun PrivateArtwork(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.private_space),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * Sign-in actions appear only when visible is true; otherwise only the branding and the notices
 * show. When artwork is true, the hero panel gets a taller minimum height and text colours that
 * stand out against the image.
 */
@Composable
fun WelcomeScreen(
    visible: Boolean,
    artwork: Boolean,
    onUnlock: () -> Unit,
    onCreate: () -> Unit,
    onScan: () -> Unit,
    onAppearance: () -> Unit,
) {
    // The modifier order matters here. safeDrawingPadding comes before verticalScroll so the
    // system insets stay outside the scrolling area. The 24dp padding comes after it, so it
    // scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("⬡", color = MaterialTheme.colorScheme.primary, fontSize = 29.sp)
            Text("  solsalio", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes up all the leftover row width, which pushes the appearance
            // button to the far end whatever the width of the brand text.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = onAppearance,
            ) { Text("Apparence") }
        }
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // The box is sized by the text column and the heightIn minimum (200dp with artwork,
            // 144dp without), never by the image.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (artwork) 200.dp else 144.dp),
            ) {
                if (artwork) {
                    // matchParentSize stretches the image to the box's final size without adding
                    // to that size. Because it is drawn first, the text column paints over it.
                    PrivateArtwork(Modifier.matchParentSize())
                }
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // With artwork on, the fixed colours replace the theme colours so the text
                    // stays readable over the image in either theme.
                    Text(
                        "VOTRE ESPACE PRIVÉ",
                        color = if (artwork) Color(0xFFCBF563) else MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp,
                        letterSpacing = 1.8.sp,
                    )
                    Text(
                        "À vous.\nUniquement.",
                        color = if (artwork) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontSize = 31.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 35.sp,
                    )
                }
            }
        }
        Text(
            "La confidentialité commence ici.",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Messages, courriels et fichiers. Un espace privé, avec des protections expliquées à chaque étape.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both visible blocks test the same flag, so the three entry actions and the two settings
        // widgets always appear or disappear together.
        if (visible) {
            SkinButton(
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Créer un compte de test") }
            OutlinedButton(
                onClick = onUnlock,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            ) { Text("Se connecter") }
            OutlinedCard(onClick = onScan, modifier = Modifier.fillMaxWidth()) {
                Text("⌁  Se connecter depuis un autre appareil", modifier = Modifier.padding(14.dp))
            }
        }
        if (visible) {
            NetworkSettings(true)
            EmergencyEntry(false)
        }
        Text(
            "BÊTA PRIVÉE · invitation requise · Android natif",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "Le compte et ses clés sont liés à cet appareil. Leur perte est définitive. Conservez uniquement des données de test.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The Create action runs only when three things hold: the caller is not busy, the name matches the
 * pattern, and the activation code produced an owner.
 */
@Composable
fun AccountRegistration(
    busy: Boolean,
    onClose: () -> Unit,
    onOpenExisting: () -> Unit,
    onCreate: (String, String) -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var activationCode by remember { mutableStateOf("") }
    // matches needs the whole string to fit: one letter followed by 2 to 31 letters, digits,
    // underscores or hyphens, so 3 to 32 characters in total. For example, "abc" passes, while
    // "ab" (too short) and "1abc" (starts with a digit) fail.
    val emailReady = Regex("""[A-Za-z][A-Za-z0-9_-]{2,31}""").matches(email)
    // Titulaire annoncé par le code, ou null si le code est rejeté.
    val annualOwner = remember(activationCode) { runCatching { AnnualProof.checkCode(activationCode) }.getOrNull() }
    // Any exception from checkCode was turned into null above, so a failed check and a rejected
    // code both leave the button disabled. Because the check is remembered on activationCode, it
    // runs again only when the code text changes.
    val annualReady = annualOwner != null
    // Turning off the platform default width lets the surface below fill the whole screen. A back
    // press, an outside tap and the Fermer button all go to the same onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                TextButton(
                    onClick = onClose,
                ) { Text("Fermer") }
                Text("Créer un compte de test", style = MaterialTheme.typography.headlineMedium)
                // This button is disabled while busy, but Fermer is not, so the dialog can still
                // be closed during a pending operation.
                TextButton(onClick = onOpenExisting, enabled = !busy) { Text("J’ai déjà un compte") }
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Courriel solsalio") },
                    placeholder = { Text("utilisateur") },
                    supportingText = { Text("Nom de cette adresse, sans public.mail.example.") },
                    isError = email.isNotEmpty() && !emailReady,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The code is masked on screen. Each edit is trimmed at both ends and capped at
                // 512 characters before it is stored. For example, pasting "  X  " stores "X", but
                // spaces inside the code are kept.
                OutlinedTextField(
                    value = activationCode,
                    onValueChange = {
                        activationCode = it
                            .trim()
                            .take(512)
                    },
                    label = { Text("Code privé remis par Licence") },
                    supportingText = {
                        Text(
                            when {
                                // The error branch is checked first, so a non-empty code that
                                // fails the check always shows the error, and its wording matches
                                // isError below. The owner message is reached only when the check
                                // succeeded.
                                activationCode.isNotEmpty() && !annualReady -> "Code incomplet ou signature invalide."
                                annualOwner != null -> "Activation pour $annualOwner."
                                else -> "Collez le code remis par Licence."
                            },
                        )
                    },
                    isError = activationCode.isNotEmpty() && !annualReady,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The code is cleared right after it is handed to onCreate, so it does not stay in
                // this dialog's state. The typed name is kept.
                SkinButton(
                    onClick = {
                        onCreate(email, activationCode)
                        activationCode = ""
                    },
                    enabled = !busy && emailReady && annualReady,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Activer cet appareil") }
                Text(
                    "Le compte est lié à cet appareil. Vous pourrez activer votre adresse courriel dans Mail.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Délègue à l’écran natif de vérification de l’appareil.
@Composable
fun DeviceScan(checks: List<Pair<String, String>>, onScan: () -> Unit, onClose: () -> Unit, beforeLogin: Boolean = true) =
    NativeDeviceScan(checks, onScan, onClose, beforeLogin)
