/*
 * Runs store.refresh() on the IO dispatcher and returns its list, letting failures propagate.
 */
package app.solsalio.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshSkins(store: SkinStore): List<Skin> = withContext(Dispatchers.IO) { store.refresh() }
