/*
 * Refreshes the skin catalog off the main thread into Compose state, sets a French status message
 * on success or failure, and always clears the loading flag.
 */
package app.solsalio.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCatalog(store: SkinStore, catalog: MutableState<List<Skin>>, message: MutableState<String>, loading: MutableState<Boolean>) { try { catalog.value = withContext(Dispatchers.IO) { store.refresh() }; message.value = "Collection actualisée" } catch (e: Exception) { message.value = "Collection indisponible. Les skins locaux restent accessibles." } finally { loading.value = false } }
