package app.solsalio.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun confirmWipe(controller: CommunicationsController, state: MutableState<Boolean>) {
    // The dialog is hidden before verification runs, so it stays dismissed even if verification
    // throws.
    setShowWipeDialog(state, false)
    controller.verification()
}

// Offers to prefill the emergency wipe request; only enabled while the note is still empty.
@Composable
private fun LazyItemScope.EmergencyWipeSection(state: MutableState<Boolean>, state1: MutableState<String>) {
    // A note holding only whitespace counts as empty, so the button stays enabled and replaces it.
    val blank = getWipeNote(state1).isBlank()
    // Clicking also closes the wipe dialog.
    androidx.compose.material3.TextButton(onClick = {
        setShowWipeDialog(state, false)
        setWipeNote(state1, "Je demande un effacement d’urgence des données locales de SolsaLio. Seul le propriétaire peut le confirmer sur son appareil.")
    }, enabled = blank) { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.seller_refund_request)) }
    SmallText("Le destinataire décide sur son appareil avec sa phrase d’urgence.")
}

private fun applyDisappearing(controller: CommunicationsController, value: Int) { controller.setDisappearing(value) }
