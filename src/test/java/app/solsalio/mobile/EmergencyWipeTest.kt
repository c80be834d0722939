/*
 * Runs the emergency wipe flow end to end. EmergencyEntry is rendered with
 * LocalEmergencyAuthorized replaced by a callback that only records the call. The phrase is set up
 * and checked for strength and confirmation, then entered wrong and then right. Only the right
 * phrase fires the callback and leaves a pending wipe, whose clearLocalData clears app data as
 * seen through the ActivityManager shadow. A second test calls the phrase rules directly.
 */
package app.solsalio.mobile

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyWipeTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withComposeActivity(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val phrase = "lune verte sous la pluie"

    /**
     * Clears the field first so each call replaces its value instead of appending to it.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).run { performTextClearance(); performTextInput(value) }
    /**
     * Setup and erase finish asynchronously, so the expected text is awaited for up to 30 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun setUpThenEraseWithThePhrase() {
        var erased = false
        compose.setContent { CompositionLocalProvider(LocalEmergencyAuthorized provides { erased = true }) { EmergencyEntry(true) } }
        compose.onNodeWithText("Configurer l’effacement d’urgence").performClick()
        type("Nouvelle phrase d’urgence", "trois mots courts")
        type("Confirmer la phrase", "trois mots courts")
        // Three short words fail the rule, so Activer stays disabled and the rule text is shown.
        compose.onNodeWithText("Activer").assertIsNotEnabled()
        compose.onNodeWithText("Choisissez au moins 4 mots différents et 20 caractères au total. Les majuscules et les accents comptent.").assertExists()
        type("Nouvelle phrase d’urgence", phrase)
        // A strong phrase with a different confirmation is refused when Activer is clicked.
        type("Confirmer la phrase", "lune verte sous la neige")
        compose.onNodeWithText("Activer").performClick()
        compose.onNodeWithText("Les deux saisies de la nouvelle phrase sont différentes.").assertExists()
        type("Confirmer la phrase", phrase)
        compose.onNodeWithText("Activer").performClick()
        waitFor("Effacement d’urgence")
        compose.onNodeWithText("Effacement d’urgence").performClick()
        type("Phrase d’urgence actuelle", "lune verte sous la neige")
        compose.onNodeWithText("Effacer SolsaLio").performClick()
        waitFor("Phrase incorrecte.")
        // A wrong phrase neither calls the callback nor marks a wipe pending.
        assertFalse(erased || EmergencyWipe(context).pending)
        type("Phrase d’urgence actuelle", phrase)
        compose.onNodeWithText("Effacer SolsaLio").performClick()
        compose.waitUntil(30_000) { erased }
        val wipe = EmergencyWipe(context)
        // pending is still seen by a new EmergencyWipe instance. clearLocalData returns true, and
        // the shadow records that user data was cleared.
        assertTrue(wipe.pending && wipe.clearLocalData())
        assertTrue(shadowOf(context.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }

    @Test fun weakOrMismatchedPhraseIsRefused() {
        // Four words under 20 characters fail, and so do five repeats of one word. samePhrase
        // ignores extra spaces but not a change of case.
        assertFalse(EmergencyWipe.strongPhrase("un deux trois quat"))
        assertFalse(EmergencyWipe.strongPhrase("encore encore encore encore encore"))
        assertTrue(EmergencyWipe.strongPhrase(phrase))
        assertTrue(EmergencyWipe.samePhrase(phrase, " lune  verte sous la pluie "))
        assertFalse(EmergencyWipe.samePhrase(phrase, "Lune verte sous la pluie"))
    }
}
