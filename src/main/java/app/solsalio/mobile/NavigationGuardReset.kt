/*
 * When its effect is disposed, sets the guard's pending request back to null.
 */
package app.solsalio.mobile

import androidx.compose.runtime.DisposableEffectResult

class NavigationGuardReset(
    private val guard: NavigationGuard,
) : DisposableEffectResult {
    override fun dispose() {
        guard.request = null
    }
}
