/*
 * Holds fixed Compose content for the messages screen as immutable lambda values in a singleton
 * object, so each lambda is built once when the object initializes and then reused on every
 * recomposition. Each value's receiver type decides where it can go: RowScope content fits
 * row-based slots such as button bodies, LazyItemScope content fits lazy list items, and plain
 * lambdas fit any slot that takes a composable. Icons pass a drawable and a French label to Glyph.
 * The only state they read is the skin tint, which some icons look up while composing.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable content (labels, icons) used by the messages screen.
internal object ComposableSingletonsMessagesScreenKt {
    /**
     * RowScope receiver, so this can only fill row-scoped slots. Its text is identical to
     * lambda_10, but the two are separate instances.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = @Composable {
        Text("Licence · Assistance officielle")
    }

    /**
     * Glyph gets the drawable and a label. This call passes no tint, so any colour comes from
     * Glyph itself.
     */
    internal val backToChatsIcon: @Composable () -> Unit = @Composable {
        Glyph(
            res = R.drawable.ui_back,
            label = "Retour aux conversations"
        )
    }

    internal val videoCallIcon: @Composable () -> Unit = @Composable {
        Glyph(
            res = R.drawable.ui_video,
            label = "Démarrer un appel vidéo chiffré"
        )
    }

    internal val chatOptionsIcon: @Composable () -> Unit = @Composable {
        Glyph(
            res = R.drawable.ui_more,
            label = "Options de discussion"
        )
    }

    /**
     * Same text as lambda_29. Both take no receiver, so either fits a plain composable slot.
     */
    internal val detailsMenuLabel: @Composable () -> Unit = @Composable {
        Text("Détails et sécurité")
    }

    internal val myAccountLabel: @Composable () -> Unit = @Composable {
        Text("Mon compte")
    }

    internal val skinsAndAppearanceLabel: @Composable () -> Unit = @Composable {
        Text("Skins et apparence")
    }

    internal val lockLabel: @Composable () -> Unit = @Composable {
        Text("Verrouiller")
    }

    /**
     * Header for a lazy list item, with 8dp of padding above and below. The count of fifty appears
     * only in the displayed text; nothing here limits how many items the list holds.
     */
    internal val recentHistoryHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        SmallText("Historique récent · 50 derniers éléments", modifier = Modifier.padding(vertical = 8.dp))
    }

    internal val lambda_10: @Composable RowScope.() -> Unit = @Composable {
        Text("Licence · Assistance officielle")
    }

    internal val createGroupButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Créer un groupe")
    }

    internal val attachFromVaultIcon: @Composable () -> Unit = @Composable {
        Glyph(
            res = R.drawable.ui_plus,
            label = "Joindre un fichier du coffre"
        )
    }

    internal val yourMessageLabel: @Composable () -> Unit = @Composable {
        Text("Votre message")
    }

    /**
     * The tint is read from skinButtonContent() inside the lambda, so it is looked up each time
     * the icon composes and follows the current skin. The other icons here pass no tint.
     */
    internal val sendEncryptedIcon: @Composable () -> Unit = @Composable {
        Glyph(
            res = R.drawable.ui_send,
            label = "Envoyer chiffré",
            tint = skinButtonContent()
        )
    }

    internal val reconnectLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Reconnecter")
    }

    /**
     * The enclosing Row places both children: the tinted plus icon first, then the text. Unlike
     * the other Glyph calls, this one passes no label.
     */
    internal val addContactButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Glyph(
            res = R.drawable.ui_plus,
            tint = skinButtonContent()
        )
        // Visible text next to the icon; it is the only text this button content shows.
        Text("Contact")
    }

    internal val addCorrespondentLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Ajouter le correspondant")
    }

    internal val contactCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Annuler")
    }

    internal val newContactTitle: @Composable () -> Unit = @Composable {
        Text("Nouveau contact")
    }

    internal val createMyInvitationLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Créer mon invitation")
    }

    internal val correspondentInvitationLabel: @Composable () -> Unit = @Composable {
        Text("Invitation du correspondant")
    }

    internal val createLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Créer")
    }

    /**
     * This duplicates contactCancelLabel's label as its own instance, so the two cancel buttons can
     * diverge independently.
     */
    internal val groupCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Annuler")
    }

    /**
     * This has the same label as createGroupButtonLabel but no RowScope receiver. It fits slots that
     * take a plain composable, where createGroupButtonLabel cannot go.
     */
    internal val createGroupTitle: @Composable () -> Unit = @Composable {
        Text("Créer un groupe")
    }

    internal val groupNameLabel: @Composable () -> Unit = @Composable {
        Text("Nom du groupe")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Fermer")
    }

    /**
     * Same text as detailsMenuLabel, kept as a separate instance. Changing one leaves the other
     * unchanged.
     */
    internal val lambda_29: @Composable () -> Unit = @Composable {
        Text("Détails et sécurité")
    }

    internal val compareSecurityCodeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Comparer le code de sécurité")
    }

    internal val prepareWipeRequestLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Préparer une demande d’effacement")
    }

    internal val disableTimerLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Désactiver la minuterie")
    }

    /**
     * Emits two text nodes with no wrapping layout, so their arrangement is left to the lazy list
     * that hosts the item.
     */
    internal val localHistoryWipeItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Effacement de l’historique local")
        // Secondary line shown under the heading in a smaller style via SmallText. It is static
        // text, with no check against stored data.
        SmallText("Les copies du correspondant restent sous son contrôle.")
    }

    internal val acceptGroupInvitationLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Accepter l’invitation au groupe")
    }

    internal val joinCallLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Rejoindre l’appel")
    }

    /**
     * RowScope receiver, like the other action labels here, so it fits button content rather than
     * plain slots.
     */
    internal val receiveEncryptedLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Recevoir chiffré")
    }

    internal val addToEncryptedVaultLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Ajouter au coffre chiffré")
    }
}
