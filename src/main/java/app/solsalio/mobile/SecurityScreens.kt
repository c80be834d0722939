/*
 * Builds the Compose screens of the security section: a home list of settings rows with
 * information dialogs, a full-screen device check dialog, and a per-check row that links to
 * Android settings. SecurityHome keeps two pieces of local state, an info text and a lock-picker
 * flag, and shows each as an AlertDialog over its list. Lock delay changes leave only through
 * onSeconds. NativeDeviceScan counts the checks flagged by needsReview for its summary, draws each
 * check through the object built by NativeDeviceScanItem, and runs runNativeDeviceScanTask in a
 * coroutine. It hands that task the same scanning and result state objects that its button,
 * progress bar and result text read.
 */
package app.solsalio.mobile

import android.content.Intent
import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Each of the values below is a fixed composable lambda of French text or glyph. It is typed for
 * the receiver scope of the slot it fills: LazyItemScope for list items, RowScope for button
 * content, or no receiver for dialog titles and icons.
 */
internal val securityIntro: @Composable LazyItemScope.() -> Unit = {
    SmallText("Vos protections, en un seul endroit.")
}

/**
 * The glyph's tint comes from skinButtonContent(), so it is taken from the same source as the
 * button content rather than from the default theme colour.
 */
internal val checkDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Glyph(R.drawable.ui_search, tint = skinButtonContent())
    Text("Vérifier l’appareil")
}

internal val protectionsTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Mes protections", style = MaterialTheme.typography.titleMedium)
}

internal val networkSettingsItem: @Composable LazyItemScope.() -> Unit = {
    NetworkSettings(false)
}

internal val emergencyEntryItem: @Composable LazyItemScope.() -> Unit = {
    EmergencyEntry(true)
}

internal val diagnosticDisclaimer: @Composable LazyItemScope.() -> Unit = {
    SmallText("Un diagnostic ne garantit pas l’absence de logiciel espion.")
}

internal val autoLockCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

internal val autoLockTitle: @Composable () -> Unit = {
    Text("Verrouillage automatique")
}

internal val protectionsCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

internal val protectionsDialogTitle: @Composable () -> Unit = {
    Text("Protections SolsaLio")
}

/**
 * Unlike the chevron in NativeDeviceScan's top bar, this back glyph carries a content description.
 */
internal val diagnosticBackIcon: @Composable () -> Unit = {
    Glyph(R.drawable.ui_back, "Fermer le diagnostic")
}

internal val diagnosticCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

internal val reviewInAndroidButtonContent: @Composable RowScope.() -> Unit = {
    Text("Examiner dans Android")
}

internal val scanDisclaimer: @Composable LazyItemScope.() -> Unit = {
    SmallText("Cette recherche d’indicateurs connus n’analyse pas tout le code des applications et ne garantit pas l’absence de keylogger ou de logiciel espion. Un OS compromis peut fausser les résultats.")
}

internal val rerunCheckButtonContent: @Composable RowScope.() -> Unit = {
    Text("Relancer la vérification")
}


/** Point réel à méthode claire : posture faible ou surface à surveiller. */
internal fun needsReview(name: String, value: String) = when (name) {
  "Verrouillage système" -> value == "À configurer"
  "Services d'accessibilité actifs" -> !value.startsWith("Aucun signalé") && !value.startsWith("Information non accessible")
  "Débogage USB" -> value.startsWith("Activé")
  "Débogueur connecté" -> value == "Détecté"
  else -> false
}

/**
 * When demo is true, the diagnostic button only opens a notice and the two protected-version
 * reminders are hidden. The delay shown comes from seconds and can only be changed by a pick in
 * the lock dialog, which reports it through onSeconds.
 */
@Composable
internal fun SecurityHome(
  onAppearance: () -> Unit,
  onLock: () -> Unit,
  onScan: () -> Unit,
  seconds: Int,
  onSeconds: (Int) -> Unit,
  demo: Boolean,
) {
  // Holds the text of the information dialog, and null keeps the dialog hidden. The diagnostic
  // button in demo mode and four settings rows each set this value. Both dismissing the dialog and
  // pressing Fermer set it back to null.
  var info by remember { mutableStateOf<String?>(null) }
  // Set by the auto-lock row; while it is true, the picker dialog below is composed.
  var choosingLock by remember { mutableStateOf(false) }
  Column(
    Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The appearance and lock callbacks pass through to AppHeader unchanged.
    AppHeader("Sécurité", onAppearance, onLock)
    LazyColumn(
      contentPadding = PaddingValues(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      item { Text("Protection de l’appareil", style = MaterialTheme.typography.titleMedium) }
      item {
        Surface(shape = MaterialTheme.shapes.large) {
          Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
              Glyph(R.drawable.ui_shield, modifier = Modifier.size(40.dp))
              Column {
                Text("État de l’appareil", fontWeight = FontWeight.SemiBold)
                SmallText("Vérification à la demande")
              }
            }
            // In demo mode the button sets info and never calls onScan, so no real diagnostic
            // starts.
            SkinButton(
              onClick = { if (demo) info = "Démo hors ligne : aucun diagnostic réel n’est exécuté." else onScan() },
              modifier = Modifier.fillMaxWidth(),
            ) {
              Text("Ouvrir le diagnostic")
            }
          }
        }
      }
      item { Text("Réglages", style = MaterialTheme.typography.titleMedium) }
      // Rappels propres à la version protégée, masqués en démo.
      if (!demo) {
        item { SmallText("Version protégée : clé matérielle et biométrie forte exigées.") }
      }
      if (!demo) {
        item { SmallText("Le coffre se verrouille en arrière-plan.") }
      }
      // Values under 60 show as seconds and the rest as whole minutes by integer division: 30
      // gives "30 secondes", 120 gives "2 min" and 90 would give "1 min".
      item {
        CompactRow(
          "Verrouillage automatique",
          if (seconds < 60) "$seconds secondes" else "${seconds / 60} min",
          R.drawable.ui_lock, { choosingLock = true },
        )
      }
      // This row and the three after it act only by setting info to a fixed explanation. They
      // change no setting.
      item {
        CompactRow(
          "Captures d’écran", "Protection demandée",
          R.drawable.ui_image, {
            info = "La version protégée demande à Android de bloquer les captures et l’affichage sur des " +
              "écrans non sécurisés. Le labo autorise les captures pour les essais. Une caméra externe ou un " +
              "OS compromis peuvent contourner cette protection."
          },
        )
      }
      item {
        CompactRow(
          "Identité des contacts", "Comparer les codes dans une discussion",
          R.drawable.ui_chat, {
            info = "Ouvrez une discussion, puis Détails → Comparer le code de sécurité. Comparez ce code avec le correspondant par un autre canal de confiance."
          },
        )
      }
      item {
        CompactRow(
          "Chiffrement", "Comprendre les protections",
          R.drawable.ui_shield, {
            info = "Le coffre et les notes sont chiffrés localement. Les messages SolsaLio et les médias des appels utilisent leurs protocoles de chiffrement dédiés. Le SMTP externe n’est pas chiffré de bout en bout. Le post-quantique n’est annoncé que lorsque le moteur confirme son état pour la connexion directe. La perte des clés est définitive."
          },
        )
      }
      item {
        CompactRow(
          "Confidentialité", "Clés, session et limites",
          R.drawable.ui_settings, {
            info = "La version protégée exige une clé d’enveloppe matérielle et une biométrie forte. Elle verrouille le coffre en arrière-plan. Aucune méthode ne garantit la confidentialité si le système est déjà compromis."
          },
        )
      }
      item { Spacer(Modifier.height(8.dp)) }
    }
  }
  // Closing by dismissal or by Fermer leaves seconds unchanged; only a tap on an option calls
  // onSeconds.
  if (choosingLock) {
    AlertDialog(
      onDismissRequest = { choosingLock = false },
      confirmButton = { TextButton(onClick = { choosingLock = false }) { Text("Fermer") } },
      title = { Text("Verrouillage automatique") },
      text = {
        Column {
          // The options are fixed at 30 s, 1, 2 and 5 min, formatted like the row above. The
          // option equal to seconds gets " · sélectionné"; if seconds matches none of them, no
          // option is marked. Tapping an option reports it first, then closes the dialog.
          listOf(30, 60, 120, 300).forEach { option ->
            TextButton(
              onClick = { onSeconds(option); choosingLock = false },
            ) { Text((if (option < 60) "$option secondes" else "${option / 60} min") + if (option == seconds) " · sélectionné" else "") }
          }
        }
      },
    )
  }
  // Shows whatever text was last stored in info; a new assignment replaces the text of a dialog
  // that is already open.
  info?.let { text ->
    AlertDialog(
      onDismissRequest = { info = null },
      confirmButton = { TextButton(onClick = { info = null }) { Text("Fermer") } },
      title = { Text("Sécurité") },
      text = { Text(text) },
    )
  }
}

/** Écran plein écran : vérification du téléphone, lancée uniquement à la demande. */
@Composable
internal fun NativeDeviceScan(
  checks: List<Pair<String, String>>,
  onScan: () -> Unit,
  onClose: () -> Unit,
  beforeLogin: Boolean,
) {
  val context = LocalContext.current
  // This amber colour tints the warning glyph in the summary and is also passed to the row
  // builder.
  val warning = Color(0xFFFFBE55)
  val scope = rememberCoroutineScope()
  // These are plain state holders rather than delegated vars, because the same objects must be
  // handed to runNativeDeviceScanTask. remember keeps them across recompositions of this dialog.
  val scanning = remember { mutableStateOf(false) }
  val result = remember { mutableStateOf("") }
  // appScan reads and writes through to scanning, and appResult is a read-only view of result.
  var appScan by scanning
  val appResult by result
  // Rebuilt on each composition from the current checks, colour and context; it is invoked once
  // per check index further down.
  val row = NativeDeviceScanItem(checks, warning, context)
  // Turning off the platform default width lets the Surface fill the whole screen instead of a
  // narrow dialog box.
  Dialog(
    onDismissRequest = onClose,
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
      // Backdrop opaque : le coffre ouvert ne reste jamais visible derrière.
      Column(Modifier.safeDrawingPadding()) {
        Row(
          Modifier.fillMaxWidth().padding(horizontal = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          IconButton(onClick = onClose) { Glyph(R.drawable.ui_chevron, modifier = Modifier.rotate(180f)) }
          // beforeLogin picks the header title here and also the subtitle and the footer button
          // label below.
          Text(if (beforeLogin) "Accueil" else "Sécurité", Modifier.weight(1f))
          TextButton(onClick = onClose) { Text("Fermer") }
        }
        LazyColumn(
          Modifier.weight(1f),
          contentPadding = PaddingValues(20.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          item {
            Text("Vérifier l’appareil", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            SmallText(if (beforeLogin) "Avant toute connexion · Contrôle local" else "Contrôle local · Coffre ouvert")
          }
          item {
            // Counts the checks that needsReview flags. With ("Débogage USB", "Activé") and
            // ("Débogueur connecté", "Non détecté"), review is 1: the card then shows "1 point(s)
            // à examiner" with the amber warning glyph. At 0 it shows the info glyph in
            // onSurfaceVariant.
            val review = checks.count { (name, value) -> needsReview(name, value) }
            Surface(shape = MaterialTheme.shapes.medium) {
              Row(
                Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
              ) {
                Glyph(
                  if (review > 0) R.drawable.ui_warning else R.drawable.ui_info, tint = if (review > 0) warning else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column {
                  Text(
                    if (review > 0) "$review point(s) à examiner" else "Contrôles disponibles relevés",
                    fontWeight = FontWeight.SemiBold,
                  )
                  SmallText("Aucun résultat envoyé au serveur")
                }
              }
            }
          }
          // Each item is keyed by the check name, so names in checks must be unique; Compose lazy
          // lists reject duplicate keys.
          items(checks.size, key = { checks[it].first }) { with(row) { invoke(it) } }
          item {
            Text("Applications de surveillance connues", style = MaterialTheme.typography.titleMedium)
            SmallText("Analyse facultative, uniquement à la demande. Comparaison locale avec la base Échap intégrée. Aucun téléchargement ni envoi de votre liste d’applications.")
            // The click sets appScan to true and clears the old result before launching. This
            // disables the button and removes stale text at once. The coroutine belongs to
            // rememberCoroutineScope, so it is cancelled when this dialog leaves composition. This
            // composable never sets scanning back to false and relies on the code that receives
            // the state object to do so.
            SkinButton(
              onClick = {
                appScan = true; result.value = ""
                scope.launch { runNativeDeviceScanTask(context, result, scanning) }
              },
              enabled = !appScan, modifier = Modifier.fillMaxWidth(),
            ) { Text(if (appScan) "Analyse en cours…" else "Rechercher les applications à risque") }
            // The progress bar follows scanning, and the result text appears only when the result
            // is not empty.
            if (appScan) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (appResult.isNotEmpty()) Text(appResult, style = MaterialTheme.typography.bodySmall)
          }
          item { Spacer(Modifier.height(8.dp)) }
        }
        // This footer sits outside the LazyColumn. Because the list takes the remaining height
        // through weight(1f), both buttons stay visible while the list scrolls.
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
          SkinButton(onClose, modifier = Modifier.fillMaxWidth()) {
            Text(if (beforeLogin) "Retour à la connexion" else "Retour à Sécurité")
          }
          // Calls onScan, the caller's diagnostic callback; this is separate from the local
          // application search above.
          TextButton(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text("Relancer le diagnostic") }
        }
      }
    }
  }
}

/** Ligne d’un contrôle : valeur complète une fois dépliée, bouton vers le réglage Android correspondant. */
@Composable
internal fun ScanResultRow(name: String, needsReview: Boolean, amber: Color, value: String, expanded: Boolean, context: Context) {
  // Rows flagged for review get the amber colour at 8% alpha as background; the others use
  // surfaceVariant, both in the small shape.
  Row(
    Modifier.fillMaxWidth().background(
      if (needsReview) amber.copy(alpha = 0.08f)
      else MaterialTheme.colorScheme.surfaceVariant,
      MaterialTheme.shapes.small,
    ).padding(12.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    Column(Modifier.weight(1f)) {
      Text(name, fontWeight = FontWeight.Medium)
      // Collapsed, only the text before the first line break shows: "Activé\nDétails" displays
      // "Activé". A value without a line break always shows in full.
      SmallText(if (expanded) value else value.substringBefore('\n'))
    }
    // The label reads "Diagnostic" only for "Moteur de sécurité" and "Débogueur connecté". Both
    // names still fall to the else branch below and open this application's details screen.
    TextButton(
      onClick = {
        runCatching {
          // Any failure to open the settings screen is swallowed by runCatching, and the
          // tap then does nothing. Only the two names listed map to specific screens;
          // every other check opens this application's details.
          context.startActivity(
            when (name) {
              "Verrouillage système" -> Intent(Settings.ACTION_SECURITY_SETTINGS)
              "Services d'accessibilité actifs" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
              else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            },
          )
        }
      },
    ) { Text(if (name == "Moteur de sécurité" || name == "Débogueur connecté") "Diagnostic" else "Réglage") }
  }
}
