/*
 * Builds the themed Compose interface for the app: a colour scheme and shapes derived from a Skin,
 * a bottom tab bar, the main screen that chooses between tab homes and a note editor, and the
 * editor itself with undo and redo. SolsaLioTheme turns the skin's colour strings into a Material
 * scheme and provides the skin through LocalSkin, and the private colour getters read that scheme
 * back. SolsaLioScreen keeps per-session UI state: the current tab, the pending dialogs and
 * whether the open draft has unsaved edits. It shows WelcomeScreen whenever the app is locked or
 * not visible. NativeNoteEditor works on its own copy of the draft plus two history lists, reports
 * dirtiness upward through onDirty and hands the finished draft to onSave. Tab switches can be
 * routed through a NavigationGuard that content below may register.
 */
package app.solsalio.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.core.graphics.ColorUtils
import app.solsalio.core.Entry
import app.solsalio.core.NoteType
import app.solsalio.core.Notes

/**
 * These read from the nearest MaterialTheme, so inside SolsaLioTheme they follow the active
 * skin's colours.
 */
private val Lime: Color @Composable get() = MaterialTheme.colorScheme.primary
private val Background: Color @Composable get() = MaterialTheme.colorScheme.background
private val Panel: Color @Composable get() = MaterialTheme.colorScheme.surface
private val Muted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
private val Outline: Color @Composable get() = MaterialTheme.colorScheme.outline

/**
 * Roles not overridden here, such as error colours, come from the light or dark base scheme chosen
 * by skin.dark. parseColor throws IllegalArgumentException if skin.accent is not a colour string
 * it understands.
 */
@Composable
fun SolsaLioTheme(skin: Skin = Skin.defaults[0], content: @Composable () -> Unit) {
  val skinBg = skinColor(skin.background)
  val skinSurface = skinColor(skin.surface)
  // Surfaces stay slightly translucent when a wallpaper shows through.
  val surface = skinSurface.copy(alpha = if (skin.wallpaper == "none") 1f else 0.9411765f)
  val accent = skinColor(skin.accent)
  val text = skinColor(skin.text)
  val muted = skinColor(skin.muted)
  // Black text is chosen when black on the accent reaches a contrast ratio of 4.5, otherwise
  // white. For a white accent the ratio is 21, so Black. For navy "#000080" it is about 1.3, so
  // White.
  val onAccent = if (ColorUtils.calculateContrast(android.graphics.Color.BLACK, android.graphics.Color.parseColor(skin.accent)) >= 4.5) Color.Black else Color.White
  val base = if (skin.dark) darkColorScheme() else lightColorScheme()
  // The skin is provided outside MaterialTheme, so content can read both the raw skin and the
  // derived scheme.
  CompositionLocalProvider(LocalSkin provides skin) {
    // secondaryContainer blends 12% accent over the opaque skinSurface rather than the translucent
    // surface, so chips stay solid over a wallpaper. Shapes scale with skin.radius: a radius of 12
    // gives 6dp small corners, 12dp medium and large, and 16dp extraLarge.
    MaterialTheme(
      colorScheme = base.copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = surface,
        onPrimaryContainer = text,
        secondary = accent,
        onSecondary = onAccent,
        secondaryContainer = accent.copy(alpha = 0.12f).compositeOver(skinSurface),
        onSecondaryContainer = accent,
        tertiary = accent,
        onTertiary = onAccent,
        tertiaryContainer = surface,
        onTertiaryContainer = text,
        background = skinBg,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = surface,
        onSurfaceVariant = muted,
        outline = muted.copy(alpha = 0.35f),
        surfaceContainer = surface,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = surface,
        surfaceContainerLow = surface,
        surfaceContainerLowest = surface),
      shapes = Shapes(
        small = RoundedCornerShape((skin.radius / 2).dp),
        medium = RoundedCornerShape(skin.radius.dp),
        large = RoundedCornerShape(skin.radius.dp),
        extraLarge = RoundedCornerShape((skin.radius + 4).dp)),
      content = content)
  }
}

/**
 * Draws one button of equal width for each Tab entry, in declaration order. The active tab's icon
 * and label take the primary colour. SECURITY always gets a larger glyph, and when it is active it
 * also gets a filled circle in the skin's button colours. Each button carries the test tag "nav-"
 * plus the entry name.
 */
@Composable
private fun AppNavigation(
  tab: Tab,
  onSelect: (Tab) -> Unit,
) {
  Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
    Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
      Tab.entries.forEach { destination ->
        val active = tab == destination
        TextButton(
          onClick = { onSelect(destination) },
          modifier = Modifier.weight(1f).testTag("nav-${destination.name}"),
          contentPadding = PaddingValues(0.dp),
        ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Box(
              Modifier
                .size(44.dp)
                .background(
                  if (active && destination == Tab.SECURITY) skinButtonColor() else Color.Transparent,
                  CircleShape,
                ),
              contentAlignment = Alignment.Center,
            ) {
              Glyph(
                destination.icon,
                null,
                Modifier.size(if (destination == Tab.SECURITY) 27.dp else 23.dp),
                if (active && destination == Tab.SECURITY) skinButtonContent() else if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
              )
            }
            Text(
              destination.label,
              color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
              fontSize = 11.sp,
              maxLines = 1,
            )
          }
        }
      }
    }
  }
}

/**
 * onCreateAccount falls back to onUnlock, and onPreScan falls back to onCheck. In the code shown,
 * onCheck is used only as that fallback. Content is drawn over SkinBackdrop on a transparent
 * surface, so any wallpaper stays visible.
 */
@Composable
fun SolsaLioScreen(
  state: AppState,
  onUnlock: () -> Unit,
  onLock: () -> Unit,
  onImport: () -> Unit,
  onExport: (Entry) -> Unit,
  onDelete: (Entry) -> Unit,
  onNewNote: () -> Unit,
  onOpenNote: (Entry) -> Unit,
  onSaveNote: (NoteDraft) -> Unit,
  onCloseNote: () -> Unit,
  onCheck: () -> Unit,
  onDismissError: () -> Unit,
  demonstration: Boolean = false,
  onCreateAccount: () -> Unit = onUnlock,
  onAppearance: () -> Unit = {},
  onPreScan: () -> Unit = onCheck,
  artwork: Boolean = true,
  pins: Set<String> = emptySet(),
  onPin: (Entry) -> Unit = {},
  autoLockSeconds: Int = 120,
  onAutoLock: (Int) -> Unit = {},
  communications: (@Composable (Tab) -> Unit)? = null,
) {
  SkinBackdrop {
  Surface(Modifier.fillMaxSize(), color = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) {
    // All the remembered state below lives inside this branch. Locking or hiding the app therefore
    // drops it, and the next unlock starts on MESSAGES with no dialog open.
    if (state.unlocked && state.visible) {
      var tab by remember { mutableStateOf(Tab.MESSAGES) }
      var selected by remember { mutableStateOf<Entry?>(null) }
      var confirmDelete by remember { mutableStateOf<Entry?>(null) }
      var unsaved by remember { mutableStateOf(false) }
      var confirmDiscard by remember { mutableStateOf(false) }
      var pendingTab by remember { mutableStateOf<Tab?>(null) }
      // One guard is kept per unlocked session and provided to the tab content further down.
      // Content there may set its request to intercept tab changes.
      val guard = remember { NavigationGuard() }
      // Leaving an editor with unsaved changes asks for confirmation first.
      val closeNote: () -> Unit = {
        if (unsaved) {
          // A null pendingTab means that confirming the dialog only closes the note and stays on
          // the current tab.
          pendingTab = null
          confirmDiscard = true
        } else {
          onCloseNote()
        }
      }
      // The bottom bar is hidden while the keyboard has any height, which leaves room for the
      // editor above the keyboard.
      val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
      // Back is intercepted only while a draft is open. Otherwise the system handles it as usual.
      BackHandler(state.draft != null) {
        closeNote()
      }
      Scaffold(
        Modifier.imePadding(),
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        bottomBar = {
          if (!imeVisible) {
            // If the open draft has unsaved changes, the destination is parked and the discard
            // dialog is shown instead. Otherwise navigate closes any open draft and sets the tab.
            // Tapping the current tab therefore also closes the editor. When the guard has a
            // request, navigate is handed to it instead of being run directly.
            AppNavigation(tab) { destination ->
              if (state.draft != null && unsaved) {
                pendingTab = destination
                confirmDiscard = true
              } else {
                val navigate = {
                  if (state.draft != null) onCloseNote()
                  tab = destination
                }
                val request = guard.request
                if (request != null) request(navigate) else navigate()
              }
            }
          }
        },
      ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
          if (demonstration) {
            LabNotice(demonstration)
          }
          // The progress bar takes space above the content only while busy.
          if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
          Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            CompositionLocalProvider(LocalNavigationGuard provides guard) {
            val draft = state.draft
            // An open draft replaces every tab's content. The editor reports dirtiness back into
            // unsaved, and that value drives the discard confirmation.
            if (draft != null) {
              NativeNoteEditor(draft, state.busy, closeNote, onSaveNote) { unsaved = it }
            } else {
              when (tab) {
                // Both communication tabs share the supplied content, which receives the tab.
                // Without it, an offline placeholder is shown.
                Tab.MAIL, Tab.MESSAGES ->
                  if (communications != null) {
                    communications(tab)
                  } else {
                    Column(Modifier.padding(20.dp)) {
                      Text("Démonstration hors ligne")
                      SmallText("Aucun service de communication connecté.")
                    }
                  }

                Tab.SECURITY -> SecurityHome(
                  onAppearance,
                  onLock,
                  onPreScan,
                  autoLockSeconds,
                  onAutoLock,
                  demonstration,
                )

                // Entries are split by kind: only "note" entries reach NotesHome, and only "file"
                // entries reach VaultHome.
                Tab.NOTES -> NotesHome(state.entries.filter { it.kind == "note" }, pins, state.busy, onAppearance, onLock, onNewNote, onOpenNote, { confirmDelete = it }, onPin, demonstration)

                Tab.VAULT -> VaultHome(state.entries.filter { it.kind == "file" }, state.busy, onAppearance, onLock, onImport, { selected = it }, { confirmDelete = it }, demonstration)
              }
            }
            }
          }
        }
      }
      // Confirming closes the note, moves to the parked tab if there is one and clears unsaved.
      // Cancelling leaves the editor open with its edits.
      if (confirmDiscard) AlertDialog(
        onDismissRequest = { confirmDiscard = false },
        confirmButton = {
          TextButton(onClick = {
            confirmDiscard = false
            onCloseNote()
            pendingTab?.let { tab = it }
            unsaved = false
          }) { Text("Quitter") }
        },
        dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text("Annuler") } },
        title = { Text("Quitter la note ?") },
        text = { Text("Brouillon non enregistré ?") },
      )
      // selected is set when a vault item is tapped. The dialog clears it before calling onExport,
      // so the dialog does not reappear.
      selected?.let { item ->
        AlertDialog(onDismissRequest = { selected = null }, confirmButton = { TextButton(onClick = { selected = null; onExport(item) }) { Text("Exporter") } }, dismissButton = { TextButton(onClick = { selected = null }) { Text("Fermer") } }, title = { Text("Exporter") }, text = { Text("Exporter ce fichier ?") })
      }
      // Deletion always goes through this confirmation. Both notes and vault files set
      // confirmDelete.
      confirmDelete?.let { item ->
        AlertDialog(
          onDismissRequest = { confirmDelete = null },
          confirmButton = { TextButton(onClick = { confirmDelete = null; onDelete(item) }) { Text("Supprimer") } },
          dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Annuler") } },
          title = { Text(if (demonstration) "Retirer cet exemple ?" else "Supprimer cet élément ?") },
          text = { Text("Cette action est définitive.") },
        )
      }
    } else {
      WelcomeScreen(state.visible, artwork, onUnlock, onCreateAccount, onPreScan, onAppearance)
    }
    // The error dialog can show over the welcome screen as well as the unlocked UI, but only while
    // the app is visible.
    if (state.visible) {
      state.error?.let { message -> AlertDialog(onDismissRequest = onDismissError, confirmButton = { TextButton(onClick = onDismissError) { Text("OK") } }, title = { Text("Erreur") }, text = { Text(message) }) }
    }
  }
  }
}

/**
 * Saisie du corps : l'état courant passe dans l'historique d'annulation et l'historique de
 * rétablissement est vidé. Rien ne change pendant une opération.
 */
internal fun nativeNoteEditorBody(
  draft: MutableState<NoteDraft>,
  busy: Boolean,
  previous: MutableState<List<NoteDraft>>,
  following: MutableState<List<NoteDraft>>,
  value: String,
) {
  // Skipping an unchanged value keeps duplicate snapshots out of the undo list. Example: the body
  // is "ab" and the user types "c". The draft with "ab" is appended to previous, following is
  // emptied and the body becomes "abc".
  if (busy || value == draft.value.body) return
  previous.value = previous.value + draft.value
  following.value = emptyList()
  draft.value = draft.value.copy(body = value)
}

/**
 * Annuler et Rétablir ne touchent que le corps. [onDirty] reçoit true dès que la note diffère de
 * celle ouverte, ce qui déclenche la confirmation avant de la quitter. Le résumé ou l'erreur de
 * [Notes.summary] s'affiche sous le corps, et seule une note valide et titrée s'enregistre.
 */
@Composable
fun NativeNoteEditor(
  initial: NoteDraft,
  busy: Boolean,
  onClose: () -> Unit,
  onSave: (NoteDraft) -> Unit,
  onDirty: (Boolean) -> Unit,
) {
  // All three states are keyed on initial. Opening a different draft resets the working copy and
  // both histories.
  val draft = remember(initial) { mutableStateOf(initial) }
  val previous = remember(initial) { mutableStateOf(emptyList<NoteDraft>()) }
  val following = remember(initial) { mutableStateOf(emptyList<NoteDraft>()) }
  val note = draft.value
  // The whole draft is compared with initial using equals. Undoing back to the opened body clears
  // dirty unless the title or type was also changed. The effect runs on first composition and
  // again each time dirty flips.
  val dirty = note != initial
  LaunchedEffect(dirty) { onDirty(dirty) }
  // runCatching turns any exception from Notes.summary into a failure. That failure is shown under
  // the body and blocks saving.
  val summary = runCatching { Notes.summary(note.type, note.body) }
  // Moves the body between the current draft and one history list, the other list getting the
  // current body.
  val step: (MutableState<List<NoteDraft>>, MutableState<List<NoteDraft>>) -> Unit = { from, to ->
    from.value.lastOrNull()?.let {
      // Only the body is restored. The snapshot pushed to the other list is the whole current
      // draft, but only its body is read back later. Example: previous holds a draft with body "a"
      // and the current body is "ab". Annuler pushes the "ab" draft onto following, empties
      // previous and sets the body to "a". An empty list does nothing.
      to.value = to.value + draft.value
      from.value = from.value.dropLast(1)
      draft.value = draft.value.copy(body = it.body)
    }
  }
  Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      TextButton(onClick = onClose) { Glyph(R.drawable.ui_back, "Fermer la note") }
      Text(if (initial.id == null) "Nouvelle note" else "Modifier la note", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // Both buttons are disabled while busy or when their source history is empty.
      TextButton(onClick = { step(previous, following) }, enabled = !busy && previous.value.isNotEmpty()) { Text("Annuler") }
      TextButton(onClick = { step(following, previous) }, enabled = !busy && following.value.isNotEmpty()) { Text("Rétablir") }
    }
    // Title and type edits bypass the history, so Annuler never reverts them. They still count
    // toward dirty.
    OutlinedTextField(note.title, { if (!busy) draft.value = draft.value.copy(title = it) }, Modifier.fillMaxWidth(), label = { Text("Titre") }, singleLine = true)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      NoteType.entries.forEach { type ->
        FilterChip(selected = note.type == type, onClick = { if (!busy) draft.value = draft.value.copy(type = type) }, label = { Text(type.label, style = MaterialTheme.typography.labelSmall) })
      }
    }
    // The change handler is remembered per busy value, so it is rebuilt when busy changes.
    OutlinedTextField(
      note.body,
      remember(busy) { NativeNoteEditorBodyReference(draft, busy, previous, following) },
      Modifier.fillMaxWidth().weight(1f),
      placeholder = { Text(note.type.hint) },
    )
    // On success the summary text is shown. On failure the exception message is shown in the error
    // colour, or "Valeurs invalides." when the message is null.
    summary.fold(
      { SmallText(it) },
      { Text(it.message ?: "Valeurs invalides.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) },
    )
    // Saving requires all three: not busy, a title that is not blank, and a summary that
    // succeeded.
    SkinButton({ onSave(note) }, Modifier.fillMaxWidth(), enabled = !busy && note.title.isNotBlank() && summary.isSuccess) { Text("Enregistrer") }
  }
}
