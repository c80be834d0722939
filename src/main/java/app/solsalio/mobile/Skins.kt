/*
 * Shows a full-screen dialog for choosing, editing, saving and publishing colour skins, and turns
 * their hex strings into Compose colours. The catalog starts from the store's cached list and is
 * refreshed once when the dialog opens and again on demand. Those skins are merged with the
 * built-in, featured and personal skins into a list of clickable cards. Clicking a card makes that
 * skin the draft and reports it through onSelect. The editor changes copies of the draft, and the
 * preview re-validates it with the typed name and accent on every recomposition. Saving goes
 * through the store and selects the result; admins can also publish the preview under a key.
 */
package app.solsalio.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Parsing is done by android.graphics.Color.parseColor, which throws IllegalArgumentException for
 * strings it cannot read, so every colour drawn here must already be parseable.
 */
internal fun skinColor(value: String): Color = Color(android.graphics.Color.parseColor(value))

@Composable
internal fun SkinManager(
  current: Skin,
  store: SkinStore,
  admin: Boolean,
  onSelect: (Skin) -> Unit,
  onClose: () -> Unit,
  onPublish: (Skin) -> Unit,
) {
  // The catalog, message and loading holders are kept as state objects, not only delegated vars,
  // so they can be handed to loadCatalog and updated from its coroutine.
  val catalogState = remember { mutableStateOf(store.cached()) }
  var catalog by catalogState
  var personal by remember { mutableStateOf(store.personal()) }
  var draft by remember { mutableStateOf(current) }
  var name by remember { mutableStateOf("Mon ambiance") }
  // Keyed on draft.accent, so picking a card with a different accent resets the field. Typing here
  // does not change draft.accent, so it never resets itself.
  var accent by remember(draft.accent) { mutableStateOf(draft.accent) }
  var editing by remember { mutableStateOf(false) }
  var publishName by remember { mutableStateOf("collection-privee") }
  val messageState = remember { mutableStateOf("") }
  val loadingState = remember { mutableStateOf(false) }
  var message by messageState
  var loading by loadingState
  val scope = rememberCoroutineScope()
  // Keyed on Unit, so this runs once when the dialog enters composition. A failed refresh is
  // ignored and leaves the cached catalog shown, and finally always clears the spinner state.
  LaunchedEffect(Unit) {
    loading = true
    try {
      catalog = refreshSkins(store)
    } catch (_: Exception) {
    } finally {
      loading = false
    }
  }
  // A Result holding the draft with the typed name and accent; it is a failure whenever validate
  // throws.
  val preview = runCatching {
    draft.copy(name = name, accent = accent).validate()
  }
  // Saving needs a valid preview and either room for another personal skin or a draft that is
  // already personal. With 12 personal skins, a draft with id "ocean" is blocked, while one with
  // id "personal.x" can still be saved.
  val personalCanSave = preview.isSuccess && (personal.size < 12 || draft.id.startsWith("personal."))
  Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
      // In the card list built below, associateBy keeps one skin per id while keeping first-seen
      // order. A catalog skin sharing a featured id replaces that featured skin in its slot.
      // Defaults and personal skins are not deduplicated against these.
      Column(
        Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
          Text("Votre ambiance", style = MaterialTheme.typography.headlineSmall)
          TextButton(onClick = onClose) { Text("Fermer") }
        }
        Text("Choisissez un skin ou adaptez-le à vos goûts. Le chiffrement et les contrôles de sécurité restent identiques.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        (Skin.defaults + (Skin.featured + catalog).associateBy { it.id }.values + personal).forEach { skin ->
          OutlinedCard(
            onClick = { draft = skin; onSelect(skin); message = "Ambiance appliquée" },
            Modifier.fillMaxWidth(),
          ) {
            Box(Modifier.fillMaxWidth().height(88.dp)) {
              SkinBackdrop(skin = skin) {
                Row(
                  Modifier.fillMaxWidth().padding(18.dp),
                  Arrangement.SpaceBetween,
                  Alignment.Top,
                ) {
                  Column {
                    Text(skin.name, color = skinColor(skin.text))
                    // The label checks are ordered: the current selection wins over the
                    // collection, personal and published labels.
                    Text(
                      if (current.id == skin.id) "Sélectionné"
                      else if (skin in Skin.defaults || skin.id in Skin.featured.map { it.id }) "Collection SolsaLio"
                      else if (skin.id.startsWith("personal.")) "Personnel · cet appareil"
                      else "Publié par l’administrateur",
                      color = skinColor(skin.muted),
                      style = MaterialTheme.typography.labelSmall,
                    )
                  }
                  // Three swatches show the accent, surface and text colours.
                  Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    listOf(skin.accent, skin.surface, skin.text).forEach { color ->
                      Box(Modifier.size(24.dp).background(skinColor(color), RoundedCornerShape(8.dp)))
                    }
                  }
                }
              }
            }
            // Only personal skins get a delete button. If the deleted skin was the current one,
            // the first default skin becomes both the draft and the selection.
            if (skin.id.startsWith("personal.")) {
              TextButton(onClick = {
                store.removePersonal(skin.id)
                personal = store.personal()
                if (current.id == skin.id) {
                  draft = Skin.defaults[0]
                  onSelect(draft)
                }
              }) { Text("Supprimer cette personnalisation") }
            }
          }
        }
        // Loading is set before launching, so the button is disabled at once and repeated taps
        // cannot start overlapping refreshes.
        OutlinedButton(onClick = {
          loading = true
          scope.launch { loadCatalog(store, catalogState, messageState, loadingState) }
        }, enabled = !loading) {
          Text(if (loading) "Actualisation…" else "Actualiser les skins de l’administrateur")
        }
        HorizontalDivider()
        TextButton(onClick = { editing = !editing }) {
          Text("Personnaliser une ambiance")
        }
        if (editing) {
          // The 32-character cap is applied on each keystroke; the colour fields below cap at 7,
          // the length of "#RRGGBB".
          OutlinedTextField(name, { name = it.take(32) }, label = { Text("Nom du skin") }, singleLine = true, modifier = Modifier.fillMaxWidth())
          OutlinedTextField(accent, { accent = it.take(7) }, label = { Text("Couleur d’accent (#RRGGBB)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
          OutlinedTextField(draft.background, { draft = draft.copy(background = it.take(7)) }, label = { Text("Fond (#RRGGBB)") }, singleLine = true)
          OutlinedTextField(draft.surface, { draft = draft.copy(surface = it.take(7)) }, label = { Text("Surfaces (#RRGGBB)") }, singleLine = true)
          OutlinedTextField(draft.text, { draft = draft.copy(text = it.take(7)) }, label = { Text("Texte principal (#RRGGBB)") }, singleLine = true)
          OutlinedTextField(draft.muted, { draft = draft.copy(muted = it.take(7)) }, label = { Text("Texte secondaire (#RRGGBB)") }, singleLine = true)
          // A null button colour is shown as the accent. Typing here stores an explicit button
          // value.
          OutlinedTextField(draft.button ?: draft.accent, { draft = draft.copy(button = it.take(7)) }, label = { Text("Boutons (#RRGGBB)") }, singleLine = true)
          Text("Fond illustré", style = MaterialTheme.typography.labelLarge)
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips store only the keys "none" and "ondes-v1" in the draft's wallpaper.
            FilterChip(draft.wallpaper == "none", { draft = draft.copy(wallpaper = "none") }, label = { Text("Couleur unie") })
            FilterChip(draft.wallpaper == "ondes-v1", { draft = draft.copy(wallpaper = "ondes-v1") }, label = { Text("Ondes SolsaLio") })
          }
          Text("Arrondi des cartes : ${draft.radius}")
          // A range of 8 to 28 with 19 steps gives 21 stops, one for every whole radius from 8 to
          // 28.
          Slider(draft.radius.toFloat(), { draft = draft.copy(radius = it.toInt()) }, valueRange = 8f..28f, steps = 19)
          Row {
            Switch(draft.artwork, { draft = draft.copy(artwork = it) })
            Text("Illustration d’accueil", Modifier.padding(12.dp))
          }
          Text("Aperçu", style = MaterialTheme.typography.labelLarge)
          // While validation fails, each preview value falls back to the current skin's field, so
          // a half-typed hex is not drawn.
          Column(
            Modifier.fillMaxWidth().background(skinColor(preview.getOrNull()?.surface ?: current.surface), RoundedCornerShape((preview.getOrNull()?.radius ?: current.radius).dp)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            Text("Un espace à votre image", color = skinColor(preview.getOrNull()?.text ?: current.text))
            Text("Votre message privé", color = skinColor(preview.getOrNull()?.muted ?: current.muted))
            Text("Envoyer chiffré →", color = skinColor(preview.getOrNull()?.accent ?: current.accent))
          }
          // The button is enabled only through personalCanSave, which requires a successful
          // preview, so getOrThrow yields the validated skin. The skin returned by the store, not
          // the preview, becomes the draft and the selection.
          SkinButton(onClick = {
            val saved = store.savePersonal(preview.getOrThrow())
            personal = store.personal()
            draft = saved
            onSelect(saved)
            message = "Personnalisation enregistrée sur cet appareil"
          }, enabled = personalCanSave) { Text("Enregistrer sur cet appareil") }
          // The 12 here matches the limit checked in personalCanSave.
          if (personal.size >= 12) Text("Vous pouvez conserver 12 skins personnels. Retirez-en un pour en ajouter un autre.", style = MaterialTheme.typography.bodySmall)
          if (preview.isFailure) Text("Choisissez un nom et une couleur hexadécimale avec un contraste d’au moins 4,5:1.")
          if (admin) {
            HorizontalDivider()
            Text("Administration de la collection", style = MaterialTheme.typography.titleMedium)
            Text("Les skins publiés sont proposés à tous. Seuls les réglages visuels sont transmis.")
            OutlinedTextField(publishName, { publishName = it.take(40) }, singleLine = true, label = { Text("Clé du skin") })
            // The key must start with a lowercase letter followed by 2 to 39 of [a-z0-9_-], so 3
            // to 40 characters, matching the 40-character input cap. "ab" fails, "abc" passes, and
            // "ocean" is rejected by the reserved set.
            val publishValid = preview.isSuccess && publishName.matches(Regex("[a-z][a-z0-9_-]{2,39}")) && publishName !in setOf("custom", "obsidienne", "ocean", "porcelaine")
            // The validated preview is passed on with its id replaced by the key. The message is
            // set right away because the outcome is reported elsewhere in the app.
            SkinButton(onClick = {
              onPublish(preview.getOrThrow().copy(id = publishName))
              message = "Publication en cours · le résultat est affiché dans l’application"
            }, enabled = publishValid) { Text("Publier ce skin") }
          }
        }
        // Card clicks, saving, publishing and loadCatalog all write this message; it is hidden
        // while blank.
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
        Text("Vos préférences visuelles sont conservées localement et accessibles avant connexion. Aucun fichier ni message n’est envoyé au catalogue.", style = MaterialTheme.typography.bodySmall)
      }
    }
  }
}
