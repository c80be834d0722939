/*
 * Moves attachment bytes between the engine's encrypted file store and the caller in bounded
 * chunks. To read, readBegin decrypts a file under root into memory and readChunk returns base64
 * slices by offset until finish. To write, writeBegin fixes a size, writeChunk appends, and
 * writeCommit has the engine encrypt the buffer into a new file, returning its path and crypto
 * arguments. Only one read or write is held at a time, since each begin clears the previous one.
 * discard deletes only files that this instance committed.
 */
package app.solsalio.mobile

import android.util.Base64
import chat.simplex.common.platform.chatReadFile
import chat.simplex.common.platform.chatSendCmdRetry
import chat.simplex.common.platform.chatWriteFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import org.json.JSONObject

class NativeAttachments(private val root: File, private val controller: () -> Long) {
  /**
   * Holds the decrypted bytes of the current read. It is null between reads.
   */
  private var reading: ByteArray? = null
  private var writing: Buffer? = null
  /**
   * The declared size of the current write. writeChunk refuses to go past it, and writeCommit
   * requires the buffer to match it exactly.
   */
  private var expected = 0
  /**
   * Canonical paths of the files committed by this instance, kept only in memory.
   */
  private val created = mutableSetOf<String>()

  init {
    root.mkdirs()
  }

  // Resolves a path against root and rejects anything outside of it
  private fun file(path: String): File {
    val candidate = File(path)
    // canonicalFile resolves ".." and symlinks before the prefix check, so "../x" becomes a
    // sibling of root and is rejected.
    val file = (if (candidate.isAbsolute) candidate else File(root, path)).canonicalFile
    // The trailing separator keeps a sibling such as "filesX" from matching root "files". It also
    // rejects root itself.
    require(file.path.startsWith(root.canonicalPath + File.separator))
    return file
  }

  fun configure() {
    val folders = JSONObject()
    listOf(
      "appFilesFolder" to "files",
      "appTempFolder" to "temp",
      "appAssetsFolder" to "assets",
      "appRemoteHostsFolder" to "remote"
    ).forEach { (key, directory) ->
      val target = if (directory == "files") root else File(root.parentFile, directory).also { it.mkdirs() }
      folders.put(key, target.absolutePath)
    }
    listOf("/set file paths $folders", "/_files_encrypt on").forEach { command ->
      val result = NativeReply.parse(chatSendCmdRetry(controller(), command, 0))
      // NativeReply.parse maps error replies to chatCmdError, so a refused command makes configure
      // throw.
      check(result.optString("type") != "chatCmdError")
    }
  }

  fun handle(operation: String, body: JSONObject): String = when (operation) {
    "readBegin" -> {
      clear()
      val source = body.getJSONObject("source")
      val file = file(source.getString("filePath"))
      // The file on disk may be up to 64 KiB larger than MAX; the decrypted size is then checked
      // against MAX.
      require(file.isFile && file.length() <= MAX + 64L * 1024L)
      val crypto = source.getJSONObject("cryptoArgs")
      val response = chatReadFile(file.absolutePath, crypto.getString("fileKey"), crypto.getString("fileNonce"))
      val data = response[1] as ByteArray
      // A nonzero status or an oversized result is wiped before the error is thrown.
      if (response[0] as Int != 0 || data.size > MAX) {
        data.fill(0)
        error("Pièce jointe non vérifiée ou trop volumineuse")
      }
      reading = data
      JSONObject().put("size", data.size).toString()
    }
    "readChunk" -> {
      val data = requireNotNull(reading)
      val offset = body.getInt("offset")
      // An offset equal to the size is allowed and yields an empty chunk. For example, with 100000
      // bytes, offset 65536 gives 34464 bytes and offset 100000 gives "".
      require(offset in 0..data.size)
      val chunk = data.copyOfRange(offset, minOf(offset + CHUNK, data.size))
      try {
        JSONObject().put("bytes", Base64.encodeToString(chunk, Base64.NO_WRAP)).toString()
      } finally {
        chunk.fill(0)
      }
    }
    "finish" -> {
      clear()
      "{}"
    }
    "writeBegin" -> {
      clear()
      expected = body.getInt("size")
      require(expected in 1..MAX)
      writing = Buffer()
      "{}"
    }
    "writeChunk" -> {
      // The chunk is decoded before the state checks, so the finally block wipes it even when
      // there is no write in progress.
      val chunk = Base64.decode(body.getString("bytes"), Base64.DEFAULT)
      try {
        val buffer = requireNotNull(writing)
        // For example, with expected 100000, chunks of 65536 and 34464 bytes are accepted and any
        // further byte is rejected.
        require(chunk.size <= CHUNK && buffer.size() + chunk.size <= expected)
        buffer.write(chunk)
        "{}"
      } finally {
        chunk.fill(0)
      }
    }
    "writeCommit" -> {
      val buffer = requireNotNull(writing)
      require(buffer.size() == expected)
      val output = File(root, UUID.randomUUID().toString() + ".enc")
      val direct = ByteBuffer.allocateDirect(expected)
      val bytes = buffer.toByteArray()
      try {
        direct.put(bytes)
        // After put the position is at the end, and rewind moves it back to 0 before the native
        // call.
        direct.rewind()
        val response = chatWriteFile(controller(), output.absolutePath, direct)
        val result = JSONObject(response)
        if (result.optString("type") != "result") {
          error("Chiffrement natif du fichier refusé")
        }
        // The path is recorded only after the engine reports success, so discard can delete it
        // later.
        created += output.canonicalPath
        JSONObject()
          .put("filePath", output.absolutePath)
          .put("cryptoArgs", result.getJSONObject("cryptoArgs"))
          .toString()
      } catch (error: Exception) {
        // The partial output is removed and the original exception is rethrown.
        output.delete()
        throw error
      } finally {
        bytes.fill(0)
        buffer.wipe()
        writing = null
        // clear resets the position and limit so that the loop overwrites every byte of capacity
        // with zero.
        direct.clear()
        repeat(direct.capacity()) { direct.put(0) }
      }
    }
    "discard" -> {
      val output = file(body.getString("filePath"))
      // remove returns false for paths not committed here or already discarded, so require rejects
      // them.
      require(created.remove(output.canonicalPath))
      output.delete()
      "{}"
    }
    else -> error("Opération de pièce jointe inconnue")
  }

  /**
   * Zeroes the buffered plaintext before dropping it. It is called by each begin, by finish, and
   * from the service's shutdown.
   */
  fun clear() {
    writing?.wipe()
    writing = null
    reading?.fill(0)
    reading = null
    expected = 0
  }

  private class Buffer : ByteArrayOutputStream() {
    fun wipe() {
      // buf is ByteArrayOutputStream's backing array. reset only sets count to 0, so the contents
      // are zeroed first.
      buf.fill(0)
      reset()
    }
  }

  companion object {
    /**
     * CHUNK is 64 KiB per slice. MAX caps an attachment at 5 MiB.
     */
    const val CHUNK = 65_536
    const val MAX = 5 * 1024 * 1024
  }
}
