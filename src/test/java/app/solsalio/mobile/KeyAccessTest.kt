package app.solsalio.mobile

import app.solsalio.host.KeyStoreStandIn
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyAccessTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: KeyStore

    @Before fun clean() {
        KeyStoreStandIn.install()
        store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Deleting the alias before every test makes start() report creating = true the first time
        // it runs in a test.
        store.deleteEntry("solsalio.k2.biometric.wrap")
    }

    /** Runs a start as MainActivity does: prepare, then complete with the cipher the prompt hands back. */
    private fun start(): Pair<Boolean, ByteArray> = KeyAccess(app).let { keys ->
        val request = keys.prepare()
        // complete() gets the request's own cipher, standing in for the one a biometric prompt
        // would hand back after authentication.
        request.creating to keys.complete(request, request.cipher)
    }

    @Test fun firstRunWrapsANewRootKeyAndLaterRunsUnwrapIt() {
        val (creating, root) = start()
        assertTrue(creating)
        // The wrapped envelope is pinned at exactly 60 bytes, so a change to its layout fails
        // here.
        assertEquals(60L, File(app.noBackupFilesDir, "vault-k2.wrapped").length())
        val (again, same) = start()
        assertFalse(again)
        assertArrayEquals(root, same)
        assertEquals("Clé d'enveloppe : environnement matériel sécurisé", KeyAccess(app).protection())
        // The root opens a vault whose session key is kept by SessionProtector.
        VaultStore(app).apply { unlock(same) }.also { assertTrue(it.isUnlocked()) }.lock()
    }

    @Test fun aLostKeyIsNeverReplaced() {
        start()
        // The envelope file stays in place while its wrap key is removed. prepare must refuse with
        // a final-loss message rather than create a replacement key.
        store.deleteEntry("solsalio.k2.biometric.wrap")
        assertEquals("La clé système est indisponible. La perte de cette clé est définitive.",
            assertThrows(IllegalStateException::class.java) { KeyAccess(app).prepare() }.message)

        File(app.noBackupFilesDir, "vault-k2.wrapped").delete()
        // A single stray .cmk file is enough to count as existing vault data, so prepare refuses
        // even though no envelope is left.
        File(app.noBackupFilesDir, "vault-k2").apply { mkdirs() }.resolve("${java.util.UUID.randomUUID()}.cmk").writeText("x")
        assertEquals("La clé du coffre manque. Aucune nouvelle clé ne remplacera vos données.",
            assertThrows(IllegalStateException::class.java) { KeyAccess(app).prepare() }.message)
    }

    @Test fun aTamperedEnvelopeDoesNotOpen() {
        start()
        val envelope = File(app.noBackupFilesDir, "vault-k2.wrapped")
        // Adds one to byte 20 of the envelope. Any exception from the next start passes, whatever
        // its type.
        envelope.writeBytes(envelope.readBytes().also { it[20] = (it[20] + 1).toByte() })
        assertThrows(Exception::class.java) { start() }
    }
}
