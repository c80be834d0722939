/*
 * Keeps one label, ending the call, as a single shared composable lambda with a RowScope receiver.
 * It is created once in an object and is not tracked for state reads.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsConferencePanelKt {
    internal val endCallLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        819569462,
        false,
        @Composable { _: RowScope ->
            Text("Terminer l'appel")
        }
    ) as @Composable RowScope.() -> Unit
}
