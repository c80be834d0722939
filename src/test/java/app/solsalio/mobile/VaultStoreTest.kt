/*
 * Tests VaultStore with one random root key per test. It covers importing and exporting through
 * Robolectric's content resolver, saving and reading each note type, system secrets and blobs,
 * refusal of changed, renamed or foreign files, and note body validation. Each test unlocks before
 * it runs and locks after.
 */
package app.solsalio.mobile

import android.net.Uri
import app.solsalio.core.NoteType
import app.solsalio.core.VaultFormat
import app.solsalio.host.KeyStoreStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaultStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * unlock always gets a copy of this key, so root keeps its own bytes for the relock in the
     * second test.
     */
    private val root = VaultFormat.key()
    private lateinit var vault: VaultStore

    @Before fun open() {
        KeyStoreStandIn.install()
        vault = VaultStore(app).apply { unlock(root.copyOf()) }
    }

    @After fun close() = vault.lock()

    private val notes = mapOf(
        NoteType.TEXT to "Acheter du pain",
        NoteType.CHECKLIST to "[ ] Une chose à faire\n[x] Une chose terminée",
        NoteType.INVENTORY to "Vis | 24\nÉcrous | 10",
        NoteType.DEBTS to "Alex | 12,50\nSam | 3",
    )

    @Test fun filesAndNotesAreSavedListedReadExportedAndDeleted() {
        assertTrue(vault.sessionProtection().endsWith("TEE"))
        val bytes = ByteArray(150_000) { (it * 7).toByte() }
        val source = Uri.parse("content://test.source/photo")
        val target = Uri.parse("content://test.target/copie")
        val copy = ByteArrayOutputStream()
        // The shadow resolver serves the source URI from the byte array and collects whatever
        // export writes to the target URI.
        shadowOf(app.contentResolver).apply {
            registerInputStreamSupplier(source) { ByteArrayInputStream(bytes) }
            registerOutputStream(target, copy)
        }
        vault.import(source)
        notes.forEach { (type, body) -> vault.saveNote(null, type.label, type, body) }

        val entries = vault.list()
        // One imported file plus one note for each of the four types gives five entries.
        assertEquals(5, entries.size)
        val file = entries.single { it.kind == "file" }
        assertEquals(bytes.size.toLong(), file.size)
        assertArrayEquals(bytes, vault.readAttachment(file))
        vault.export(file.id, target)
        assertArrayEquals(bytes, copy.toByteArray())
        notes.forEach { (type, body) ->
            val entry = entries.single { it.name == type.label }
            assertEquals("application/x-solsalio-note-${type.name.lowercase()}", entry.mime)
            assertEquals(body, vault.readNote(entry))
        }
        // Editing a note keeps its id and replaces its body.
        val text = entries.single { it.name == "Texte" }
        vault.saveNote(text.id, "Texte", NoteType.TEXT, "Pain et lait")
        assertEquals("Pain et lait", vault.readNote(vault.list().single { it.id == text.id }))

        vault.list().forEach(vault::delete)
        assertEquals(emptyList<Any>(), vault.list())
        // Deleting an entry that is already gone throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { vault.delete(file) }
    }

    @Test fun systemSecretsAndBlobsAreKeptAcrossUnlocksAndHiddenFromTheList() {
        val secret = vault.systemSecret("messaging")
        // A system secret is 32 bytes and stays the same for a given name.
        assertEquals(32, secret.size)
        assertArrayEquals(secret, vault.systemSecret("messaging"))
        // A blob that was never written reads as null. The second write below replaces the first.
        assertNull(vault.readSystemBlob("ui-note-pins"))
        vault.writeSystemBlob("ui-note-pins", "[]".toByteArray())
        vault.writeSystemBlob("ui-note-pins", "[\"a\"]".toByteArray())
        // System secrets and blobs never appear in list().
        assertEquals(emptyList<Any>(), vault.list())

        vault.lock()
        // A locked vault refuses list().
        assertThrows(IllegalStateException::class.java) { vault.list() }
        vault.unlock(root.copyOf())
        assertArrayEquals(secret, vault.systemSecret("messaging"))
        assertEquals("[\"a\"]", vault.readSystemBlob("ui-note-pins")!!.decodeToString())
        // A 65537-byte blob is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { vault.writeSystemBlob("ui-note-pins", ByteArray(65537)) }
    }

    @Test fun aTamperedRenamedOrForeignFileIsRefused() {
        vault.saveNote(null, "Secret", NoteType.TEXT, "contenu")
        val note = vault.list().single()
        // Each entry is stored as "<id>.cmk" in the vault directory.
        val stored = File(vault.directory, "${note.id}.cmk")
        val original = stored.readBytes()

        // Adding one to the last byte makes reading the note throw.
        stored.writeBytes(original.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(Exception::class.java) { vault.readNote(note) }

        stored.writeBytes(original)
        val renamed = File(vault.directory, "${java.util.UUID.randomUUID()}.cmk")
        // A copy under a new UUID name makes list() fail as a whole, because the file's identity
        // does not match its name.
        stored.copyTo(renamed)
        val error = assertThrows(IllegalArgumentException::class.java) { vault.list() }
        assertEquals("Identité de fichier incohérente.", error.message)
        renamed.delete()

        // Another root key can't open the vault's files.
        vault.unlock(VaultFormat.key())
        assertThrows(Exception::class.java) { vault.list() }
    }

    @Test fun wrongNoteBodiesAreRefusedWithTheirMessage() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            // "12,505" has three decimals, so the note is refused and nothing is saved.
            vault.saveNote(null, "Dettes", NoteType.DEBTS, "Alex | 12,505")
        }
        assertEquals("Montant attendu, avec au plus deux décimales.", error.message)
        assertEquals(emptyList<Any>(), vault.list())
    }
}
