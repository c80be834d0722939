/*
 * Tests skin validation, SkinStore's personal limit and catalog fallback, and the SkinManager
 * screen. A loopback HttpServer answers every path with the current catalog string, and the
 * "solsalio.services" property points at it for each test. Setup starts the server before setting
 * the property, and teardown clears the property before stopping the server.
 */
package app.solsalio.mobile

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkinTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withComposeActivity(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val base = Skin.defaults[0]
    /**
     * The first featured skin under a new id and name, so the catalog skin cannot be confused with
     * a built-in one.
     */
    private val mer = Skin.featured[0].copy(id = "mer-2", name = "Mer")
    // The catalog this test's server answers with, at whatever path SkinStore asks.
    private var catalog = JSONObject().put("skins", JSONArray(listOf(mer.json()))).toString()
    /**
     * Port 0 lets the system choose a free port, which start() reads back into the services
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // catalog is read on every request, so reassigning the field changes what the next load
        // receives.
        createContext("/") { exchange -> catalog.toByteArray().let { exchange.sendResponseHeaders(200, it.size.toLong()); exchange.responseBody.use { out -> out.write(it) } } }
    }

    @Before fun start() {
        server.start()
        System.setProperty("solsalio.services", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stop() {
        System.clearProperty("solsalio.services")
        server.stop(0)
    }

    /**
     * Returns the message of the exception validate throws, or null when the skin passes.
     */
    private fun refused(skin: Skin) = runCatching { skin.validate() }.exceptionOrNull()?.message

    @Test fun contrastAndWallpaperRules() {
        (Skin.defaults + Skin.featured).forEach { assertEquals(it, it.validate()) }
        // The muted colour #3A4250 on the base skin fails the 4.5:1 contrast minimum.
        assertEquals("Contraste insuffisant (minimum 4,5:1).", refused(base.copy(muted = "#3A4250")))
        // defaults[2] is refused the Ondes wallpaper for not being dark. The base skin gets past
        // that check but fails contrast on the illustrated background.
        assertEquals("Le fond Ondes demande une ambiance sombre.", refused(Skin.defaults[2].copy(wallpaper = "ondes-v1")))
        assertEquals("Contraste insuffisant sur le fond illustré.", refused(base.copy(wallpaper = "ondes-v1")))
    }

    @Test fun atMostTwelvePersonalSkins() {
        val store = SkinStore(context)
        // Each save returns the stored skin with its id, which the rename and removal below rely
        // on.
        val saved = (1..12).map { store.savePersonal(base.copy(name = "Perso $it")) }
        // A thirteenth new personal skin is refused.
        assertTrue(runCatching { store.savePersonal(base.copy(name = "Perso 13")) }.isFailure)
        // Saving an existing skin under a new name replaces it, so the count stays at 12.
        store.savePersonal(saved[0].copy(name = "Renommé"))
        assertEquals(12, store.personal().size)
        store.removePersonal(saved[1].id)
        assertEquals(11, store.personal().size)
    }

    @Test fun badCatalogKeepsTheOldOne() = runBlocking {
        val store = SkinStore(context)
        val skins = mutableStateOf(emptyList<Skin>())
        val message = mutableStateOf("")
        val loading = mutableStateOf(true)
        // A successful load fills skins, sets the refreshed message and clears loading.
        loadCatalog(store, skins, message, loading)
        assertEquals(listOf(mer) to "Collection actualisée", skins.value to message.value)
        // The same skin with its text colour set to #C0C0C0 is refused by this load.
        catalog = JSONObject().put("skins", JSONArray(listOf(mer.copy(text = "#C0C0C0").json()))).toString()
        loading.value = true
        loadCatalog(store, skins, message, loading)
        // On failure, the last good list stays on screen, the fallback message is shown, the cache
        // is untouched and loading is reset.
        assertEquals(listOf(mer) to "Collection indisponible. Les skins locaux restent accessibles.", skins.value to message.value)
        assertEquals(listOf(mer), store.cached())
        assertFalse(loading.value)
    }

    @Test fun managerAppliesASkinAndRefusesLowContrast() {
        val store = SkinStore(context)
        var selected: Skin? = null
        compose.setContent { SkinManager(base, store, false, { selected = it }, {}, {}) }
        // Clicking a built-in skin by name sends it to the select callback, here with id "ocean".
        compose.onNodeWithText("Océan").performClick()
        assertEquals("ocean", selected?.id)
        compose.onNodeWithText("Personnaliser une ambiance").performScrollTo().performClick()
        // The low-contrast muted colour shows the rule hint and disables saving.
        compose.onNodeWithText("Texte secondaire (#RRGGBB)").performScrollTo().run { performTextClearance(); performTextInput("#3A4250") }
        compose.onNodeWithText("Choisissez un nom et une couleur hexadécimale avec un contraste d’au moins 4,5:1.").assertExists()
        compose.onNodeWithText("Enregistrer sur cet appareil").assertIsNotEnabled()
        // Replacing it with #ADBED4 passes, and the save button becomes enabled.
        compose.onNodeWithText("Texte secondaire (#RRGGBB)").run { performTextClearance(); performTextInput("#ADBED4") }
        compose.onNodeWithText("Enregistrer sur cet appareil").performScrollTo().assertIsEnabled()
        // The label takes the colour readable on the skin's light accent, as the button's text.
        val label = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("Enregistrer sur cet appareil", useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(label)
        assertEquals(readableOn(base.accent), label[0].layoutInput.style.color)
        compose.onNodeWithText("Enregistrer sur cet appareil").performClick()
        // The new skin is saved under the default name "Mon ambiance" and is also passed to the
        // select callback.
        assertEquals(listOf("Mon ambiance"), store.personal().map { it.name })
        assertEquals(store.personal()[0], selected)
    }
}
