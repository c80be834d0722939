/*
 * Keeps operator mode off: enabled is a compile-time false and Screen ignores every argument it
 * receives.
 */
package app.solsalio.mobile

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Mode opérateur désactivé : l'écran ne compose rien.
 */
internal object OperatorMode {
    const val enabled = false

    @Composable
    fun Screen(context: Context, vault: VaultStore, api: AccessClient, chat: LicenceChat, onLock: () -> Unit) {}
}
