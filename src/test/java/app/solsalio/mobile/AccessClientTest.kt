/*
 * Runs AccessClient against a local Backend under Robolectric. The tests cover activation with an
 * invitation, reading the account, the French message for each failure, and publishing a skin that
 * SkinStore then fetches and caches.
 */
package app.solsalio.mobile

import app.solsalio.host.Backend
import app.solsalio.host.KeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AccessClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend(admins = setOf("MonCompte"))
    /**
     * The client reads this through its lambda on each call, so setting it to false locks the
     * vault mid-test.
     */
    private var unlocked = true
    /**
     * The nanoTime suffix gives each test instance a distinct name for this client.
     */
    private val client = AccessClient({ unlocked }, "access-test-${System.nanoTime()}")

    @Before fun start() {
        KeyStoreStandIn.install()
        // backend.start()'s value reaches the app through the solsalio.services property, which
        // stop clears.
        System.setProperty("solsalio.services", backend.start())
        AppNetwork.initialize(context)
    }

    @After fun stop() {
        backend.stop()
        System.clearProperty("solsalio.services")
    }

    @Test fun deviceAuthenticatesAndReadsItsAccount() {
        client.activate(backend.invite("moncompte"))
        val account = client.account()
        assertEquals("moncompte", account.getString("username"))
        assertEquals(client.deviceId(), account.getString("deviceId"))
    }

    @Test fun failuresGiveTheClientsMessages() {
        fun failure(block: () -> Unit) = assertThrows(IllegalStateException::class.java, block).message
        // Before any activation, the account call fails with the no-access message.
        assertEquals("Aucun accès pour cet appareil. Créez un compte ou vérifiez votre connexion.", failure { client.account() })
        client.activate(backend.invite())
        assertEquals("Votre abonnement est à renouveler.", failure { client.memberCall("/v1/subscription") })
        unlocked = false
        // Once unlocked is false, the vault message comes first, even after activation.
        assertEquals("Déverrouillez le coffre.", failure { client.account() })
    }

    @Test fun publishedSkinIsServedAndStored() {
        client.activate(backend.invite("moncompte"))
        client.publishSkin(Skin.defaults[0].copy(id = "nuit", name = "Nuit"))
        val store = SkinStore(context)
        // refresh returns the published skin from the backend, and cached then returns it from
        // local storage.
        assertEquals(listOf("nuit"), store.refresh().map { it.id })
        assertEquals(listOf("nuit"), store.cached().map { it.id })
    }
}
