package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as a top-level val, so the lambda is built once and the same instance is passed on every
 * recomposition. The LazyItemScope receiver lets it be used only as a lazy list item body.
 */
internal val securityIntro: @Composable LazyItemScope.() -> Unit = {
    SmallText("Vos protections, en un seul endroit.")
}

/**
 * The RowScope receiver lets it be used only where a row-shaped slot is expected, such as Material
 * 3 button content.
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

/**
 * No receiver, so it fits plain composable slots like a dialog title.
 */
internal val autoLockTitle: @Composable () -> Unit = {
    Text("Verrouillage automatique")
}

internal val protectionsCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

internal val protectionsDialogTitle: @Composable () -> Unit = {
    Text("Protections SolsaLio")
}

internal val diagnosticBackIcon: @Composable () -> Unit = {
    Glyph(R.drawable.ui_back, "Fermer le diagnostic")
}

internal val diagnosticCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

internal val reviewInAndroidButtonContent: @Composable RowScope.() -> Unit = {
    Text("Examiner dans Android")
}

/**
 * Keep this caveat with scan results, because the scan only matches known indicators.
 */
internal val scanDisclaimer: @Composable LazyItemScope.() -> Unit = {
    SmallText("Cette recherche d’indicateurs connus n’analyse pas tout le code des applications et ne garantit pas l’absence de keylogger ou de logiciel espion. Un OS compromis peut fausser les résultats.")
}

internal val rerunCheckButtonContent: @Composable RowScope.() -> Unit = {
    Text("Relancer la vérification")
}
