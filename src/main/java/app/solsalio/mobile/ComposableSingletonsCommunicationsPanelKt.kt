/*
 * Holds fixed French interface labels, each as one composable lambda created once and kept in a
 * field of a single object, so every use shares the same instance instead of building a new lambda
 * on each recomposition. Each field wraps a Text call through composableLambdaInstance, passing an
 * integer key and false for tracking because the body reads no changing state. Fields typed with a
 * RowScope receiver fit slots declared as RowScope content, and the ones without a receiver fit
 * plain composable slots. The keys must stay unique within the object, since the runtime uses them
 * to identify each lambda's group.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Being an object, its fields are initialised once on first access and are then only read, never
 * reassigned.
 */
internal object ComposableSingletonsCommunicationsPanelKt {
    /**
     * The RowScope parameter is ignored, and the cast gives the returned lambda instance the declared
     * receiver function type.
     */
    internal val understoodLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1981865608,
        false,
        @Composable { _: RowScope ->
            Text("Compris")
        }
    ) as @Composable RowScope.() -> Unit

    internal val solsaLioConnectionLabel: @Composable () -> Unit = composableLambdaInstance(
        -1708392193,
        false,
        @Composable {
            Text("Connexion SolsaLio")
        }
    ) as @Composable () -> Unit

    internal val `lambda$-318354577`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -318354577,
        false,
        @Composable { _: RowScope ->
            Text("Fermer")
        }
    ) as @Composable RowScope.() -> Unit

    internal val contactInvitationLabel: @Composable () -> Unit = composableLambdaInstance(
        496592182,
        false,
        @Composable {
            Text("Invitation de contact")
        }
    ) as @Composable () -> Unit

    internal val verifyLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1095537274,
        false,
        @Composable { _: RowScope ->
            Text("Vérifier")
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Repeats a label already held under another key. The distinct key keeps it a separate
     * instance with its own group.
     */
    internal val `lambda$2076288056`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2076288056,
        false,
        @Composable { _: RowScope ->
            Text("Fermer")
        }
    ) as @Composable RowScope.() -> Unit

    internal val codeReadByCorrespondentLabel: @Composable () -> Unit = composableLambdaInstance(
        1761064034,
        false,
        @Composable {
            Text("Code lu par le correspondant")
        }
    ) as @Composable () -> Unit

    internal val cancelLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1214242242,
        false,
        @Composable { _: RowScope ->
            Text("Annuler")
        }
    ) as @Composable RowScope.() -> Unit

    internal val shareFromVaultLabel: @Composable () -> Unit = composableLambdaInstance(
        -940768827,
        false,
        @Composable {
            Text("Partager depuis le coffre")
        }
    ) as @Composable () -> Unit

    /**
     * A third instance for the same label, again under its own key.
     */
    internal val `lambda$-1755581035`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1755581035,
        false,
        @Composable { _: RowScope ->
            Text("Fermer")
        }
    ) as @Composable RowScope.() -> Unit

    internal val betaAccountLabel: @Composable () -> Unit = composableLambdaInstance(
        -1986597796,
        false,
        @Composable {
            Text("Votre compte de bêta")
        }
    ) as @Composable () -> Unit

    internal val subscriptionAndLicenceContactLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1291249659,
        false,
        @Composable { _: RowScope ->
            Text("Abonnement et contact Licence")
        }
    ) as @Composable RowScope.() -> Unit

    internal val identifierDisplayLabel: @Composable () -> Unit = composableLambdaInstance(
        -579597304,
        false,
        @Composable {
            Text("Affichage de l’identifiant")
        }
    ) as @Composable () -> Unit

    internal val saveCapitalsLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1132129259,
        false,
        @Composable { _: RowScope ->
            Text("Enregistrer les majuscules")
        }
    ) as @Composable RowScope.() -> Unit
}
