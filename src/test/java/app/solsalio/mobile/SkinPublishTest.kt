/*
 * Tests skin publishing end to end with two users from the TwoUsers rule on one shared backend.
 * The backend treats an account as skin administrator only if its name is in TwoUsers.admins.
 * SkinManager shows the publish button only when skinAdmin is true. After publishing, refreshing
 * stores the published skin in the admin's SkinStore cache.
 */
package app.solsalio.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkinPublishTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withComposeActivity(compose)
    @get:Rule internal val users = TwoUsers()

    /**
     * admins lives in the companion and is shared by every test in this JVM, so it is emptied
     * after each one.
     */
    @After fun noAdmins() = TwoUsers.admins.clear()

    @Test fun anAdministratorPublishesASkinTheCatalogThenServesAndAUserCannot() {
        val user = users.user("bob").second.connected("Bob")
        assertFalse(user.state.skinAdmin)
        // Every device logs in as "moncompte". Bob connected before that name was added, so only
        // Alice's later connection gets skinAdmin.
        TwoUsers.admins += "moncompte"
        val (device, admin) = users.user("alice")
        admin.connected("Alice")
        assertTrue(admin.state.skinAdmin)
        val store = SkinStore(device)
        var shown by mutableStateOf(user)
        // shown is state, so assigning the admin below recomposes with the admin's flag and
        // publishSkin callback.
        compose.setContent { shown.let { SkinManager(Skin.defaults[0], store, it.state.skinAdmin, {}, {}, it::publishSkin) } }
        compose.onNodeWithText("Personnaliser une ambiance").performScrollTo().performClick()
        compose.onNodeWithText("Enregistrer sur cet appareil").assertExists()
        compose.onNodeWithText("Publier ce skin").assertDoesNotExist()

        shown = admin
        compose.onNodeWithText("Publier ce skin").performScrollTo()
        val label = mutableListOf<TextLayoutResult>()
        // Reads the label's text layout from the unmerged tree to get the colour actually drawn.
        // It must be the colour readable on the default accent.
        compose.onNodeWithText("Publier ce skin", useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(label)
        assertEquals(readableOn(Skin.defaults[0].accent), label[0].layoutInput.style.color)
        compose.onNodeWithText("Publier ce skin").performClick()
        // Waits until the controller is no longer busy, then checks for no error and the publish
        // status.
        admin.done()
        assertEquals(null to "Skin publiée pour tous les appareils", admin.state.error to admin.state.status)
        compose.onNodeWithText("Actualiser les skins de l’administrateur").performScrollTo().performClick()
        // The refresh is asynchronous, so the test waits up to 10 seconds for the cache to fill.
        compose.waitUntil(10_000) { store.cached().isNotEmpty() }
        // The published skin comes back under the id "collection-privee" with the default name
        // "Mon ambiance".
        assertEquals(listOf("collection-privee" to "Mon ambiance"), store.cached().map { it.id to it.name })
        compose.onNodeWithText("Publié par l’administrateur").assertExists()
    }
}
