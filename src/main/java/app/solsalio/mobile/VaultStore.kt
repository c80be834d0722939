/*
 * Keeps an encrypted vault of user files, notes, attachments and internal system records as one
 * ".cmk" file per entry, readable only while a session is open. unlock builds a VaultSession from
 * a key and lock tears it down. Every read or write first obtains the session through current()
 * and calls its check() repeatedly while streaming, so work stops once that check fails. Writes go
 * through save, which encrypts into a ".partial" file and moves it into place inside the session's
 * commit. Reads decrypt into wipeable buffers and compare the authenticated entry with the one
 * expected, while exports are decrypted to a cache file before being copied out.
 */
package app.solsalio.mobile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.solsalio.core.Entry
import app.solsalio.core.NoteType
import app.solsalio.core.Notes
import app.solsalio.core.ProtectedRoot
import app.solsalio.core.VaultFormat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

// Entries with kind "system" are internal records: `list()` hides them from the
// user's file view.
class VaultStore internal constructor(private val context: Context) {
    // Null while the vault is locked.
    @Volatile
    private var session: VaultSession? = null
    // Vault files live in the no-backup directory. Temporary exports live only in
    // the app cache and are purged on lock and on startup.
    val directory = File(context.noBackupFilesDir, "vault-k2").apply { mkdirs() }
    /**
     * Holds the ".clear" plaintext files written by export; purgeExports empties it.
     */
    private val exports = File(context.cacheDir, "verified-exports").apply { mkdirs() }

    init {
        // The init block runs after both directory fields above are set, so it can rely on them.
        // It removes ".partial" files left by a save that was interrupted before its own finally
        // could delete them.
        directory.listFiles()?.filter { it.name.endsWith(".partial") }?.forEach { it.delete() }
        purgeExports()
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun unlock(key: ByteArray) {
        try {
            // Locking first closes any previous session and purges exports before a new session
            // replaces it.
            lock()
            val protector = SessionProtector.create()
            // If building the ProtectedRoot throws, session stays null because lock() already
            // cleared it.
            session = VaultSession(ProtectedRoot(key, protector), protector.protection)
        } finally {
            // The caller's key is zeroed whether unlocking succeeds or throws, so the array cannot
            // be reused afterwards.
            key.fill(0)
        }
    }

    fun lock() {
        val active = session
        // The field is cleared before close, so callers see the vault as locked even if close
        // throws; purgeExports still runs in the finally.
        session = null
        try {
            active?.close()
        } finally {
            purgeExports()
        }
    }

    fun sessionProtection(): String =
        session?.let { "Clé racine conservée chiffrée · ${it.protection}" }
            ?: "Coffre fermé · protection matérielle exigée à l'ouverture"

    fun isUnlocked() = session != null

    // System entries whose name starts with "ui-mail-".
    @Throws(FileNotFoundException::class)
    internal fun uiMailRecords(): List<Entry> {
        val active = current()
        return (directory.listFiles() ?: emptyArray()).filter { it.name.endsWith(".cmk") }.map { source ->
            active.check()
            val decoded = FileInputStream(source).use { VaultFormat.inspect(it, active.root) }
            // A file whose name differs from its decoded id throws here and aborts the whole
            // lookup, the same rule list() applies.
            require(source.name == "${decoded.id}.cmk")
            decoded
        }.filter { it.kind == "system" && it.name.startsWith("ui-mail-") }
    }

    // Returns a 32-byte random system secret, creating it on first use. The id is
    // derived from the name, so the same name always maps to the same entry. Calls
    // are serialized under this store lock, so two callers can never race to
    // create/overwrite it.
    @Synchronized
    fun systemSecret(name: String): ByteArray {
        // Names are 1 to 64 characters from lowercase letters, digits and hyphens.
        require(name.matches(Regex("[a-z0-9-]{1,64}")))
        val active = current()
        // The prefix keeps secrets apart from blobs: the name "x" yields different ids here and in
        // writeSystemBlob. The canonical UUID string passes file()'s check.
        val nameUuid = UUID.nameUUIDFromBytes("solsalio-system-v1:$name".toByteArray(Charsets.UTF_8)).toString()
        val target = file(nameUuid)
        if (!target.exists()) {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            try {
                save(
                    Entry(
                        nameUuid,
                        name,
                        "application/x-solsalio-system-secret",
                        32L,
                        "system",
                        System.currentTimeMillis(),
                    ),
                    ByteArrayInputStream(bytes),
                    active,
                )
            } finally {
                // The random plaintext is zeroed once save returns or throws.
                bytes.fill(0)
            }
        }
        // The subclass reaches the protected buf so the decrypted bytes can be zeroed, and reset
        // sets count back to 0. toByteArray returns a copy, so the array handed to the caller is
        // not wiped.
        val output = object : ByteArrayOutputStream() {
            fun wipe() {
                buf.fill(0)
                reset()
            }
        }
        return try {
            val read = FileInputStream(target).use { input ->
                VaultFormat.decrypt(input, output, active.root) { active.check() }
            }
            // The decrypted header must match the expected id, kind "system" and size 32, so
            // another file placed under that id is refused.
            require(read.id == nameUuid && read.kind == "system" && read.size == 32L)
            output.toByteArray().also {
                require(it.size == 32)
                active.check()
            }
        } finally {
            output.wipe()
        }
    }

    // Small system blobs (at most 64 KiB), stored under an id derived from the
    // name so that each write replaces the previous one.
    @Synchronized
    fun writeSystemBlob(name: String, bytes: ByteArray) {
        // 65536 bytes is 64 KiB; a blob of 65537 bytes throws before anything is written.
        require(name.matches(Regex("[a-z0-9-]{1,64}")) && bytes.size <= 65536)
        val nameUuid = UUID.nameUUIDFromBytes("solsalio-system-blob-v1:$name".toByteArray(Charsets.UTF_8)).toString()
        val entry = Entry(
            nameUuid,
            name,
            "application/x-solsalio-system-blob",
            bytes.size.toLong(),
            "system",
            System.currentTimeMillis(),
        )
        // current() is only reached after validation, so an invalid name fails even while locked.
        ByteArrayInputStream(bytes).use { save(entry, it, current()) }
    }

    @Synchronized
    fun readSystemBlob(name: String): ByteArray? {
        require(name.matches(Regex("[a-z0-9-]{1,64}")))
        val nameUuid = UUID.nameUUIDFromBytes("solsalio-system-blob-v1:$name".toByteArray(Charsets.UTF_8)).toString()
        // A blob that was never written yields null. This check comes before current(), so a
        // missing blob returns null even when the vault is locked.
        if (!file(nameUuid).exists()) return null
        val active = current()
        val output = object : ByteArrayOutputStream() {
            fun wipe() {
                buf.fill(0)
                reset()
            }
        }
        return try {
            val read = FileInputStream(file(nameUuid)).use { input ->
                VaultFormat.decrypt(input, output, active.root) { active.check() }
            }
            require(read.id == nameUuid && read.kind == "system" && read.size <= 65536)
            val bytes = output.toByteArray()
            active.check()
            bytes
        } finally {
            output.wipe()
        }
    }

    fun saveAttachment(name: String, mime: String, bytes: ByteArray) {
        // 5242880 is 5 × 1024 × 1024 bytes, the same cap readAttachment enforces.
        require(bytes.size <= 5242880)
        // Each call gets a random id, so attachments are never overwritten. Blank names become
        // "Pièce jointe", and name and mime are cut to 200 characters.
        val entry = Entry(
            UUID.randomUUID().toString(),
            name.take(200).ifBlank { "Pièce jointe" },
            mime.take(200),
            bytes.size.toLong(),
            "file",
            System.currentTimeMillis(),
        )
        ByteArrayInputStream(bytes).use { save(entry, it, current()) }
    }

    fun readAttachment(entry: Entry): ByteArray {
        // The size range starts at 1, so an empty attachment cannot be read through this method.
        require(entry.kind == "file" && entry.size in 1L..5242880L)
        val active = current()
        // Refuses to buffer more than the attachment limit.
        val output = object : ByteArrayOutputStream() {
            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                // count is what is already buffered. For example, 5242000 bytes held plus a
                // 1000-byte chunk makes 5243000, which throws.
                require(count + length <= 5242880)
                super.write(bytes, offset, length)
            }

            fun wipe() {
                buf.fill(0)
                reset()
            }
        }
        return try {
            val read = FileInputStream(file(entry.id)).use { input ->
                VaultFormat.decrypt(input, output, active.root) { active.check() }
            }
            // The decrypted header must equal the caller's entry, so a file swapped in under the
            // same id is refused.
            require(read == entry)
            output.toByteArray().also { active.check() }
        } finally {
            output.wipe()
        }
    }

    private fun current(): VaultSession {
        val active = session ?: throw IllegalStateException("Déverrouillez le coffre.")
        // The session is checked here as well, so a session failing its check is rejected before
        // any file is opened.
        active.check()
        return active
    }

    // Vault file names are canonical UUIDs, never user-controlled paths.
    private fun file(id: String): File {
        // A round trip through UUID keeps only canonical ids. "../x" throws in fromString, and an
        // uppercase id parses but prints lowercase, so require fails.
        require(UUID.fromString(id).toString() == id)
        return File(directory, "$id.cmk")
    }

    // Each file name must match its authenticated entry id, so a renamed file is rejected.
    fun list(): List<Entry> {
        val active = current()
        // A null from listFiles is treated as an empty vault.
        return (directory.listFiles() ?: emptyArray()).filter { it.name.endsWith(".cmk") }.map { source ->
            active.check()
            val decoded = FileInputStream(source).use { VaultFormat.inspect(it, active.root) }
            require(source.name == "${decoded.id}.cmk") { "Identité de fichier incohérente." }
            decoded
        }.filterNot { it.kind == "system" }
            .sortedByDescending { it.createdAt }
            .also { active.check() }
    }

    private fun save(entry: Entry, input: InputStream, boundSession: VaultSession) {
        // The ".partial" suffix keeps the temp file out of listings, and init removes it if the
        // process dies.
        val temp = File(directory, "${UUID.randomUUID()}.partial")
        try {
            FileOutputStream(temp).use { output ->
                VaultFormat.encrypt(input, output, entry, boundSession.root) { boundSession.check() }
                // Syncing the descriptor forces the ciphertext to storage before the rename makes
                // it visible under the real name.
                output.fd.sync()
            }
            // The move runs through boundSession.commit, with the session that was current when
            // the save began.
            boundSession.commit {
                // A vault move must not fall back to a copy under low storage or
                // interruption.
                Files.move(
                    temp.toPath(),
                    file(entry.id).toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move this deletes nothing. After a failure it removes the partial
            // ciphertext.
            temp.delete()
        }
    }

    fun import(uri: Uri) {
        // Bind the entire import to the session that was current when it started.
        val active = current()
        var name = "Fichier"
        var declaredSize: Long? = null
        // If the provider returns no cursor or no row, the defaults "Fichier" and an unknown size
        // remain.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        name = cursor.getString(nameIndex).take(1024).ifBlank { "Fichier" }
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        // A negative size reported by the provider is ignored and counted instead.
                        declaredSize = cursor.getLong(sizeIndex).takeIf { it >= 0 }
                    }
                }
            }
        // Without a declared size, count the bytes by reading the stream once.
        if (declaredSize == null) {
            // The stream is opened twice, once here to count and again for the save. Math.addExact
            // throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
            var counted = 0L
            (context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Impossible de lire ce fichier.")).use { input ->
                val buffer = ByteArray(1024 * 1024)
                try {
                    while (true) {
                        active.check()
                        val read = input.read(buffer)
                        if (read < 0) break
                        counted = Math.addExact(counted, read.toLong())
                    }
                } finally {
                    buffer.fill(0)
                }
            }
            declaredSize = counted
        }
        val entry = Entry(
            UUID.randomUUID().toString(),
            name,
            context.contentResolver.getType(uri)?.take(256) ?: "application/octet-stream",
            checkNotNull(declaredSize),
            "file",
            System.currentTimeMillis(),
        )
        // This second stream is the one actually encrypted.
        context.contentResolver.openInputStream(uri)?.use { input ->
            save(entry, input, active)
        } ?: throw IllegalStateException("Impossible de lire ce fichier.")
    }

    fun saveNote(id: String?, title: String, type: NoteType, body: String) {
        // The title must be non-blank and at most 1024 characters; it is stored trimmed.
        require(title.isNotBlank() && title.length <= 1024)
        // 250000 characters encode to at most 750000 UTF-8 bytes (3 per char, or 4 per surrogate
        // pair), which stays within readNote's 1000000-byte limit.
        require(body.length <= 250000)
        Notes.summary(type, body)
        val content = body.toByteArray(Charsets.UTF_8)
        try {
            val entry = Entry(
                id ?: UUID.randomUUID().toString(),
                title.trim(),
                "application/x-solsalio-note-${type.name.lowercase()}",
                content.size.toLong(),
                "note",
                System.currentTimeMillis(),
            )
            ByteArrayInputStream(content).use { save(entry, it, current()) }
        } finally {
            // The encoded body is zeroed after saving, even on failure.
            content.fill(0)
        }
    }

    fun readNote(entry: Entry): String {
        require(entry.kind == "note" && entry.size <= 1000000L)
        val active = current()
        val output = object : ByteArrayOutputStream() {
            fun wipe() {
                buf.fill(0)
                reset()
            }
        }
        return try {
            val read = FileInputStream(file(entry.id)).use { input ->
                VaultFormat.decrypt(input, output, active.root) { active.check() }
            }
            require(read == entry)
            // The bytes are decoded as UTF-8, the same encoding saveNote wrote.
            output.toString("UTF-8").also { active.check() }
        } finally {
            output.wipe()
        }
    }

    fun delete(entry: Entry) = current().commit {
        // File.delete returns false for a missing file, so deleting an absent entry throws.
        if (!file(entry.id).delete()) throw IllegalStateException("Suppression impossible.")
    }

    fun export(id: String, target: Uri) {
        // The entry is first decrypted into a temporary file and verified, and only
        // then copied to the destination.
        val active = current()
        // The plaintext goes to the cache exports directory, which lock and startup both purge.
        val temp = File(exports, "${UUID.randomUUID()}.clear")
        try {
            val verified = FileOutputStream(temp).use { output ->
                FileInputStream(file(id)).use { input ->
                    VaultFormat.decrypt(input, output, active.root) { active.check() }
                }
            }
            // Only the decrypted id is compared here, not the other entry fields.
            require(verified.id == id)
            active.check()
            // Mode "wt" truncates the destination before writing. A null stream from the resolver
            // throws "Destination indisponible.".
            context.contentResolver.openOutputStream(target, "wt")?.use { output ->
                temp.inputStream().use { input ->
                    val buffer = ByteArray(1024 * 1024)
                    try {
                        while (true) {
                            active.check()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    } finally {
                        buffer.fill(0)
                    }
                }
                output.flush()
                active.check()
            } ?: throw IllegalStateException("Destination indisponible.")
        } finally {
            // The plaintext temp file is deleted whether the copy succeeded or not.
            temp.delete()
        }
    }

    fun purgeExports() {
        // Every file in the exports directory is deleted; a null listing does nothing.
        exports.listFiles()?.forEach { it.delete() }
    }
}
