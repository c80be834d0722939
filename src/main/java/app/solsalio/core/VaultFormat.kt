package app.solsalio.core

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One vault file: magic, 16-byte salt, then AES-256-GCM records under a key derived from the root
 * and the salt. Record 0 is the header (the whole Entry); records 1… carry the content in 64 KiB
 * pieces, the last one flagged as final. Each record's nonce holds its index and flag, and all
 * records share the per-file key, so the header, the order and the end of the content are
 * authenticated together: a record moved, dropped or taken from another file fails.
 */
object VaultFormat {
    private val MAGIC = "CMK2".toByteArray(Charsets.US_ASCII)
    private const val CHUNK = 64 * 1024
    private const val TAG = 16
    private const val HEADER = 2
    private const val FINAL = 1
    private const val MORE = 0

    fun key(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun encrypt(input: InputStream, output: OutputStream, entry: Entry, root: RootAccess, check: () -> Unit) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = fileKey(root, salt)
        val out = DataOutputStream(output)
        out.write(MAGIC)
        out.write(salt)
        header(entry).let { record(out, key, 0, HEADER, it, it.size) }
        val buffer = ByteArray(CHUNK)
        try {
            var index = 1L
            while (true) {
                check()
                var read = 0
                while (read < CHUNK) {
                    val count = input.read(buffer, read, CHUNK - read)
                    if (count < 0) break
                    read += count
                }
                // A full piece may be followed by more; the content always ends with a final
                // record, empty when the length is a multiple of the piece size.
                if (read == CHUNK) record(out, key, index++, MORE, buffer, read)
                else {
                    record(out, key, index, FINAL, buffer, read)
                    break
                }
            }
            out.flush()
            check()
        } finally {
            buffer.fill(0)
        }
    }

    fun decrypt(input: InputStream, output: OutputStream, root: RootAccess, check: () -> Unit): Entry {
        val data = DataInputStream(input)
        val (key, entry) = open(data, root)
        var index = 1L
        while (true) {
            check()
            val flag = data.readUnsignedByte()
            require(flag == MORE || flag == FINAL) { "Fichier de coffre invalide." }
            val plain = read(data, key, index++, flag)
            try {
                output.write(plain)
            } finally {
                plain.fill(0)
            }
            if (flag == FINAL) break
        }
        // Bytes after the final record are not part of the authenticated file.
        require(data.read() < 0) { "Fichier de coffre invalide." }
        output.flush()
        check()
        return entry
    }

    fun inspect(input: InputStream, root: RootAccess): Entry = open(DataInputStream(input), root).second

    private fun open(data: DataInputStream, root: RootAccess): Pair<SecretKeySpec, Entry> {
        val magic = ByteArray(MAGIC.size)
        val salt = ByteArray(16)
        try {
            data.readFully(magic)
            require(magic.contentEquals(MAGIC)) { "Fichier de coffre invalide." }
            data.readFully(salt)
            val key = fileKey(root, salt)
            require(data.readUnsignedByte() == HEADER) { "Fichier de coffre invalide." }
            val fields = DataInputStream(read(data, key, 0, HEADER).inputStream())
            return key to Entry(fields.readUTF(), fields.readUTF(), fields.readUTF(), fields.readLong(), fields.readUTF(), fields.readLong())
        } catch (_: EOFException) {
            throw IllegalArgumentException("Fichier de coffre tronqué.")
        }
    }

    private fun header(entry: Entry): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).apply {
            writeUTF(entry.id)
            writeUTF(entry.name)
            writeUTF(entry.mime)
            writeLong(entry.size)
            writeUTF(entry.kind)
            writeLong(entry.createdAt)
        }
    }.toByteArray()

    private fun fileKey(root: RootAccess, salt: ByteArray): SecretKeySpec = root.withKey { rootKey ->
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(rootKey, "HmacSHA256"))
        mac.update("solsalio:vault:file-key:v2".toByteArray(Charsets.UTF_8))
        val derived = mac.doFinal(salt)
        try {
            SecretKeySpec(derived, "AES")
        } finally {
            derived.fill(0)
        }
    }

    private fun cipher(mode: Int, key: SecretKeySpec, index: Long, flag: Int): Cipher {
        val nonce = ByteBuffer.allocate(12).putLong(index).putInt(flag).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG * 8, nonce))
            updateAAD(MAGIC)
        }
    }

    private fun record(out: DataOutputStream, key: SecretKeySpec, index: Long, flag: Int, plain: ByteArray, length: Int) {
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, index, flag).doFinal(plain, 0, length)
        out.writeByte(flag)
        out.writeInt(sealed.size)
        out.write(sealed)
    }

    private fun read(data: DataInputStream, key: SecretKeySpec, index: Long, flag: Int): ByteArray {
        val length = data.readInt()
        require(length in TAG..CHUNK + TAG) { "Fichier de coffre invalide." }
        val sealed = ByteArray(length).also { data.readFully(it) }
        // A wrong key, a moved record or any altered byte makes doFinal throw AEADBadTagException.
        return cipher(Cipher.DECRYPT_MODE, key, index, flag).doFinal(sealed)
    }
}
