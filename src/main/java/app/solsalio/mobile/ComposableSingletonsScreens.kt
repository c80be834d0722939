/*
 * Holds fixed French interface strings as top-level composable lambdas, each emitting one Text, so
 * the same lambda instance is reused on every recomposition instead of being rebuilt. Those typed
 * with a RowScope receiver fit content slots that supply a row receiver, such as Material3 button
 * contents. The others fit plain composable slots, such as dialog titles and bodies.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val quitLabel: @Composable (RowScope.() -> Unit) = {
    Text("Quitter")
}

internal val continueWritingLabel: @Composable (RowScope.() -> Unit) = {
    Text("Continuer à écrire")
}

internal val leaveWithoutSavingTitle: @Composable (() -> Unit) = {
    Text("Quitter sans enregistrer ?")
}

internal val unsavedChangesMessage: @Composable (() -> Unit) = {
    Text("Les modifications de cette note ne sont pas encore enregistrées.")
}

internal val deleteLabel: @Composable (RowScope.() -> Unit) = {
    Text("Supprimer")
}

internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("Annuler")
}

internal val localDeletionMessage: @Composable (() -> Unit) = {
    Text("La suppression locale est définitive. Les originaux et copies exportées sont conservés.")
}

internal val chooseLocationLabel: @Composable (RowScope.() -> Unit) = {
    Text("Choisir l’emplacement")
}

/**
 * Shows the same text as cancelLabel but is a separate value, so rewording one leaves the other
 * unchanged.
 */
internal val cancelExportLabel: @Composable (RowScope.() -> Unit) = {
    Text("Annuler")
}

internal val exportCopyTitle: @Composable (() -> Unit) = {
    Text("Exporter une copie lisible ?")
}

internal val exportCopyMessage: @Composable (() -> Unit) = {
    Text("La copie exportée sera déchiffrée et lisible hors de SolsaLio. Choisissez son emplacement, puis déverrouillez le coffre pour terminer.")
}

internal val understoodLabel: @Composable (RowScope.() -> Unit) = {
    Text("Compris")
}

internal val appNameTitle: @Composable (() -> Unit) = {
    Text("SolsaLio")
}
