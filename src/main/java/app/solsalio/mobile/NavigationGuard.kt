/*
 * Holds a Compose-observed, nullable callback that takes an action as its argument.
 */
package app.solsalio.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NavigationGuard {
  var request: ((() -> Unit) -> Unit)? by mutableStateOf(null)
}
