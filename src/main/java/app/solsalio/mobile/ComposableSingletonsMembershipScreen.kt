/*
 * Holds the membership screen's button and label content as lambdas built once with the object.
 * Most take a RowScope receiver to fill button content slots. licenceCodeLabel has no receiver, so
 * it fits a plain composable slot.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content used by the membership screen.
internal object ComposableSingletonsMembershipScreenKt {

    val openLicenceTabButton: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le poste Licence")
    }

    /**
     * The arrow is part of the text string, not a Glyph as in the local screens' buttons.
     */
    val backButton: @Composable RowScope.() -> Unit = {
        Text(text = "← Retour")
    }

    val checkSubscriptionButton: @Composable RowScope.() -> Unit = {
        Text(text = "Vérifier mon abonnement")
    }

    val createAccountButton: @Composable RowScope.() -> Unit = {
        Text(text = "Créer un compte")
    }

    /**
     * Label text is in French, like every string in both objects.
     */
    val licenceCodeLabel: @Composable () -> Unit = {
        Text(text = "Code de Licence")
    }

    val lockButton: @Composable RowScope.() -> Unit = {
        Text(text = "Verrouiller")
    }

    val refreshDiscussionButton: @Composable RowScope.() -> Unit = {
        Text(text = "Actualiser la discussion")
    }

    val prepareCodeButton: @Composable RowScope.() -> Unit = {
        Text(text = "Préparer son code")
    }

    val sendButton: @Composable RowScope.() -> Unit = {
        Text(text = "Envoyer")
    }
}
