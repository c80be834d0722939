package app.solsalio.mobile

import app.solsalio.host.Backend
import app.solsalio.host.KeyStoreStandIn
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MembershipTest {
    private val backend = Backend()
    private lateinit var client: AccessClient
    private lateinit var vault: VaultStore

    @Before fun start() {
        KeyStoreStandIn.install()
        System.setProperty("solsalio.services", backend.start())
        vault = VaultStore(RuntimeEnvironment.getApplication()).apply { unlock(ByteArray(32).also(SecureRandom()::nextBytes)) }
        // The nanoTime suffix gives each run a distinct client name. The client is also given
        // vault::isUnlocked as its first argument.
        client = AccessClient(vault::isUnlocked, "membership-test-${System.nanoTime()}")
        client.activate(backend.invite("alice"))
    }

    @After fun stop() {
        vault.lock()
        backend.stop()
        System.clearProperty("solsalio.services")
    }

    @Test fun heldAccessIsUsedUntilForcedAndTheBackendRefuses() = runBlocking {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val membership = AnnualMembership(activity, vault, client)
        // Epoch seconds one hour from now are used for both expires and validUntil, so the stored
        // access is still current.
        val term = System.currentTimeMillis() / 1000 + 3600
        vault.writeSystemBlob("annual-access", """{"username":"alice","expires":$term,"validUntil":$term}""".toByteArray())
        // Without force, the access stored in the vault blob is returned for "alice".
        assertEquals("alice", membership.fetchAccess(null, activity, null, false).username)
        // With force set, the held access is not enough. The backend's refusal comes back as a
        // renewal message.
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { membership.fetchAccess(null, activity, null, true) } }
        assertEquals("Votre abonnement est à renouveler.", refused.message)
        // A code of "abc.def" for alice is rejected as incomplete or badly signed.
        val code = assertThrows(IllegalArgumentException::class.java) { runBlocking { membership.fetchAccess("alice" to "abc.def", activity, null, false) } }
        assertEquals("Code incomplet ou signature invalide.", code.message)
    }

    @Test fun supportDiscussionStopsAtTheIdentityCheck() {
        // This key pair is generated fresh, so its signature cannot match the identity the client
        // expects for official support.
        val forger = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(256) }.generateKeyPair()
        val device = "ab".repeat(32)
        val signature = Signature.getInstance("SHA256withECDSA", BouncyCastleProvider()).run {
            // The signed text is the support prefix line, a newline, then the 64-character device
            // id.
            initSign(forger.private); update("solsalio-official-support-v1\n$device".toByteArray()); sign()
        }
        backend.supportIdentity = JSONObject().put("device", device)
            .put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature))
        // sync stops at the identity check, and the bad signature is reported.
        val refused = assertThrows(IllegalArgumentException::class.java) { LicenceChat(vault, client).sync(0L) }
        assertEquals("Signature invalide.", refused.message)
    }
}
