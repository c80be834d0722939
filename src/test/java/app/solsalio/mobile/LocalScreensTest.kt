/*
 * Compose UI tests on Robolectric for the note editor, the main screen's leave-note prompt, and
 * the notes and vault lists. Each test renders one composable with no-op callbacks, except the
 * ones it observes through local variables. It then drives the UI by text, tag, content
 * description or text-field finders and checks shown text, enabled state or callback counts.
 */
package app.solsalio.mobile

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solsalio.core.Entry
import app.solsalio.core.NoteType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LocalScreensTest {
    /**
     * The compose rule sits inside the rule chain, so the activity registration below runs before
     * the rule launches its activity.
     */
    private val compose = createComposeRule()

    // createComposeRule starts a bare ComponentActivity, which the app's manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Registering ComponentActivity with the shadow package manager lets the rule's
            // activity launch resolve under Robolectric.
            shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
                name = ComponentActivity::class.java.name
                packageName = app.packageName
            })
        }
    }).around(compose)

    /**
     * Index 1 is the body field. Index 0 is the title, as the save test shows by typing "Prêts"
     * there and getting it back as the draft's title.
     */
    private fun body() = compose.onAllNodes(hasSetTextAction())[1]

    @Test
    fun editorUndoesAndRedoesTheBody() {
        compose.setContent { NativeNoteEditor(NoteDraft(title = "Idée"), false, {}, {}, {}) }
        body().performTextInput("un")
        // A replacement is its own undo step, so one Annuler brings the body back to "un" and not
        // to empty.
        body().performTextReplacement("deux")
        compose.onNodeWithText("Annuler").performClick()
        body().assertTextContains("un")
        compose.onNodeWithText("Rétablir").performClick()
        body().assertTextContains("deux")
        compose.onNodeWithText("Annuler").performClick()
        // A new edit after an undo drops what could be redone.
        body().performTextReplacement("trois")
        // The redo history is cleared, so Rétablir is disabled after the new edit.
        compose.onNodeWithText("Rétablir").assertIsNotEnabled()
    }

    @Test
    fun editorShowsTheRuleErrorAndSavesOnlyAValidNote() {
        var saved: NoteDraft? = null
        // The fourth argument is the save callback. It keeps the draft it receives so the test can
        // compare it at the end.
        compose.setContent { NativeNoteEditor(NoteDraft(), false, {}, { saved = it }, {}) }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Prêts")
        // Clicking the Dettes chip sets the note type to DEBTS, as the expected draft at the end
        // confirms.
        compose.onNodeWithText("Dettes").performClick()
        body().performTextInput("Alex")
        // "Alex" has no "| value" part, so the debts rule shows its message and Enregistrer stays
        // disabled.
        compose.onNodeWithText("Une ligne par élément : nom | valeur.").assertExists()
        compose.onNodeWithText("Enregistrer").assertIsNotEnabled()
        body().performTextReplacement("Alex | 12,50")
        // With a valid line, the summary counts one debt and shows the amount 12,50 $.
        compose.onNodeWithText("1 dettes · 12,50 $").assertExists()
        compose.onNodeWithText("Enregistrer").performClick()
        // A new note is saved with a null id, the typed title, the chosen type and the body
        // exactly as entered.
        assertEquals(NoteDraft(null, "Prêts", NoteType.DEBTS, "Alex | 12,50"), saved)
    }

    @Test
    fun leavingAChangedNoteAsksFirst() {
        // State lives in mutableStateOf, so each reassignment below recomposes SolsaLioScreen.
        var state by mutableStateOf(AppState(unlocked = true, draft = NoteDraft("n1", "Courses", NoteType.TEXT, "pain")))
        var closed = 0
        // Like the app's close action, this counts the call and clears the draft, so the screen
        // leaves the editor.
        val close = { closed++; state = state.copy(draft = null) }
        compose.setContent {
            SolsaLioScreen(state, {}, {}, {}, {}, {}, {}, {}, {}, close, {}, {})
        }
        // An untouched note closes at once.
        compose.onNodeWithContentDescription("Fermer la note").performClick()
        assertEquals(1, closed)
        // Reopens the same unchanged draft. Typing into it is what makes the prompt appear on the
        // next close.
        state = state.copy(draft = NoteDraft("n1", "Courses", NoteType.TEXT, "pain"))
        body().performTextInput(" et lait")
        compose.onNodeWithContentDescription("Fermer la note").performClick()
        compose.onNodeWithText("Quitter la note ?").assertExists()
        // "Annuler" is also the editor's undo button, so the finder keeps to the dialog's button.
        // Cancelling must not call close.
        compose.onNode(hasText("Annuler") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(1, closed)
        // A tab change with unsaved changes goes through the same prompt, then switches tab.
        compose.onNodeWithTag("nav-VAULT").performClick()
        // Confirming Quitter calls close once, and the screen then shows the vault tab's empty
        // state.
        compose.onNodeWithText("Quitter").performClick()
        assertEquals(2, closed)
        compose.onNodeWithText("Ajoutez votre premier fichier").assertExists()
    }

    @Test
    fun notesFilterByChipAndSearchAndListPinnedFirst() {
        fun note(id: String, name: String, type: NoteType) =
            Entry(id, name, "application/x-solsalio-note-${type.name.lowercase()}", 1, "note", 0)
        val notes = listOf(note("a", "Loyer", NoteType.DEBTS), note("b", "Courses", NoteType.CHECKLIST), note("c", "Prêt Alex", NoteType.DEBTS))
        // The set holds pinned ids. Only "c" is pinned, so a pinned section appears.
        compose.setContent { NotesHome(notes, setOf("c"), false, {}, {}, {}, {}, {}, {}, false) }
        compose.onNodeWithText("Épinglées").assertExists()
        compose.onNodeWithText("Dettes").performClick()
        compose.onAllNodesWithText("Courses").assertCountEquals(0)
        // The search "alex" is lowercase and still finds "Prêt Alex". It works together with the
        // Dettes chip, so only Loyer is dropped.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("alex")
        compose.onAllNodesWithText("Loyer").assertCountEquals(0)
        compose.onNodeWithText("Prêt Alex").assertExists()
    }

    @Test
    fun vaultFilesFilterByCategory() {
        val files = listOf(
            Entry("1", "photo.png", "image/png", 10, "file", 2),
            Entry("2", "bail.pdf", "application/pdf", 20, "file", 1),
        )
        compose.setContent { VaultHome(files, false, {}, {}, {}, {}, {}, false) }
        // The Documents category keeps the PDF and hides the PNG.
        compose.onNodeWithText("Documents").performClick()
        compose.onAllNodesWithText("photo.png").assertCountEquals(0)
        compose.onNodeWithText("bail.pdf").assertExists()
        compose.onNodeWithText("Vidéos").performClick()
        // An empty category shows the "no file found" text instead of an empty list.
        compose.onNodeWithText("Aucun fichier trouvé.").assertExists()
    }
}
