package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each piece of content is a top-level val, so one lambda instance is created and reused on every
 * recomposition. The receiver type limits where it can go: RowScope for button content,
 * LazyItemScope for list items. Plain ones fit label, title and icon slots.
 */
private val mailOptionsIcon: @Composable () -> Unit = { Glyph(R.drawable.ui_more, "Options du courrier") }

private val refreshText: @Composable () -> Unit = { Text("Actualiser") }

private val externalMailboxText: @Composable () -> Unit = { Text("Ma boîte externe") }

private val protectionsHelpText: @Composable () -> Unit = { Text("Comprendre les protections") }

/**
 * This uses the same drawable as mailOptionsIcon. Only the description tells the two menus apart
 * for screen readers.
 */
private val draftActionsIcon: @Composable () -> Unit = { Glyph(R.drawable.ui_more, "Actions du brouillon") }

private val deleteDraftText: @Composable () -> Unit = { Text("Supprimer le brouillon") }

private val loadMoreExternalTitlesButton: @Composable RowScope.() -> Unit = { Text("Charger plus de titres externes") }

private val composeButton: @Composable RowScope.() -> Unit = {
    Glyph(R.drawable.ui_note, tint = skinButtonContent())
    Text("Rédiger")
}

private val backToInboxIcon: @Composable () -> Unit = {
    Glyph(R.drawable.ui_back, "Retour à la boîte de réception")
}

private val itemDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

private val retryDecryptButton: @Composable RowScope.() -> Unit = { Text("Réessayer le déchiffrement") }

private val htmlAsTextNote: @Composable LazyItemScope.() -> Unit = {
    SmallText("Courriel HTML affiché en texte, sans contenu distant.")
}

private val replyButton: @Composable RowScope.() -> Unit = { Text("Répondre") }

private val forwardButton: @Composable RowScope.() -> Unit = { Text("Transférer") }

private val createExternalMailboxButton: @Composable RowScope.() -> Unit = { Text("Créer ma boîte externe") }

/**
 * The four "Fermer" vals render identically. Editing one leaves the others unchanged.
 */
private val closeButton1: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val closeButton2: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val externalMailboxTitle: @Composable () -> Unit = { Text("Ma boîte externe") }

private val emailAddressHint: @Composable () -> Unit = { Text("Adresse avant @solsalio.app") }

private val understoodButton: @Composable RowScope.() -> Unit = { Text("Compris") }

private val externalEmailText: @Composable () -> Unit = { Text("Courriel externe") }

private val closeButton3: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val mailProtectionsTitle: @Composable () -> Unit = { Text("Protections du courrier") }

/**
 * This shares the back drawable with backToInboxIcon but has its own description.
 */
private val closeComposeIcon: @Composable () -> Unit = { Glyph(R.drawable.ui_back, "Fermer la rédaction") }

private val solsaLioTitle: @Composable () -> Unit = { Text("SolsaLio") }

private val externalLabel: @Composable () -> Unit = { Text("Externe") }

private val recipientAddressLabel: @Composable () -> Unit = { Text("Adresse du destinataire") }

private val subjectLabel: @Composable () -> Unit = { Text("Sujet") }

private val yourMailTitle: @Composable () -> Unit = { Text("Votre courrier") }

private val transmittedNote: @Composable LazyItemScope.() -> Unit = {
    SmallText("Courrier transmis par la conversation SolsaLio. Les fichiers du coffre se partagent depuis Messages dans cette bêta.")
}

private val saveDraftButton: @Composable RowScope.() -> Unit = { Text("Enregistrer le brouillon") }

private val closeButton4: @Composable RowScope.() -> Unit = { Text("Fermer") }

private val yourCorrespondentTitle: @Composable () -> Unit = { Text("Votre correspondant") }

private val addContactHint: @Composable LazyItemScope.() -> Unit = {
    Text("Ajoutez d’abord un contact dans Messages.")
}

private val saveButton: @Composable RowScope.() -> Unit = { Text("Enregistrer") }

private val discardButton: @Composable RowScope.() -> Unit = { Text("Quitter sans enregistrer") }

private val keepDraftTitle: @Composable () -> Unit = { Text("Conserver ce brouillon ?") }

private val unsavedChangesText: @Composable () -> Unit = { Text("Vous avez des modifications non enregistrées.") }
