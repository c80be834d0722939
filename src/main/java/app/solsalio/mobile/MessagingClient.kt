/*
 * Turns a bound Android service into suspend request/reply calls over Messenger. Each request
 * takes a fresh integer id as Message.what and parks a CompletableDeferred under it in pending,
 * and the main-thread receiver completes it when a reply with that what arrives. open must run
 * first: it binds, waits for the connection, sends the key, then configures the profile and stores
 * userId. The remaining calls build command text or attachment actions on top of request, and each
 * call checks the unlocked callback before sending and again after the reply.
 */
package app.solsalio.mobile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class MessagingClient(
    private val context: Context,
    private val unlocked: () -> Boolean
) {
    /**
     * incrementAndGet gives each request a new id, starting at 1.
     */
    private val ids = AtomicInteger()
    /**
     * A slot is removed by whichever comes first: the reply handler, request's finally block, a
     * disconnect or close.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<String>>()
    /**
     * A reply whose what has no slot, because it already timed out or was removed, is dropped. An
     * "error" string fails the waiter, and otherwise "result" completes it, with a missing result
     * read as empty.
     */
    private val receiver = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val deferred = pending.remove(msg.what) ?: return
            msg.data.getString("error")?.let {
                deferred.completeExceptionally(IllegalStateException(it))
            } ?: deferred.complete(msg.data.getString("result").orEmpty())
        }
    })
    private var remote: Messenger? = null
    private var bound = false
    /**
     * Replaced before each bind so that open waits for that bind's connection, not an earlier one.
     */
    private var connected = CompletableDeferred<Unit>()
    /**
     * Embedded in the command strings below; open sets it and close resets it to 0.
     */
    var userId = 0L
        private set
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            remote = Messenger(service)
            connected.complete(Unit)
        }
        // Fails every waiting request at once instead of leaving it to time out; later sends then
        // fail at requireNotNull(remote).
        override fun onServiceDisconnected(name: ComponentName) {
            remote = null
            pending.values.forEach { it.completeExceptionally(IllegalStateException("Moteur fermé.")) }
            pending.clear()
        }
    }

    /**
     * The slot is registered before send so a fast reply always finds it. The timeout is 150 s for
     * command and open when AppNetwork.tor is set, otherwise 30 s. The final unlocked check makes
     * a reply that arrives after locking throw instead of returning.
     */
    private suspend fun request(op: String, block: Bundle.() -> Unit = {}): String {
        check(unlocked())
        val deferred = CompletableDeferred<String>()
        val id = ids.incrementAndGet()
        pending[id] = deferred
        try {
            val message = Message.obtain(null, id)
            message.data = Bundle().apply {
                putString("operation", op)
                block()
            }
            message.replyTo = receiver
            requireNotNull(remote).send(message)
            val timeout = if (AppNetwork.tor && (op == "command" || op == "open")) 150_000L else 30_000L
            return withTimeout(timeout) { deferred.await() }.also { check(unlocked()) }
        } finally {
            pending.remove(id)
        }
    }

    /**
     * secret must be exactly 32 bytes and is zeroed once the open request ends, whether it
     * succeeds or throws. Only an unbound client binds, waiting 60 s with tor or 15 s without;
     * later opens just resend the key. ::command lets NativeProfile.configure issue commands
     * through this client.
     */
    suspend fun open(secret: ByteArray, bootstrap: JSONObject, name: String) {
        require(secret.size == 32)
        val proxy = AppNetwork.messagingProxy()
        try {
            if (!bound) {
                connected = CompletableDeferred()
                bound = context.bindService(
                    Intent(context, MessagingService::class.java),
                    connection,
                    Context.BIND_AUTO_CREATE
                )
                // If bindService returns false, bound stays false, so the next open tries again.
                check(bound)
                withTimeout(if (AppNetwork.tor) 60_000L else 15_000L) { connected.await() }
            }
            request("open") { putString("key", Base64.encodeToString(secret, Base64.NO_WRAP)) }
        } catch (failure: Throwable) {
            secret.fill(0)
            throw failure
        }
        secret.fill(0)
        userId = NativeProfile.configure(bootstrap, name, proxy, ::command)
    }

    suspend fun command(text: String) =
        NativeReply.parse(request("command") { putString("command", text) })

    /**
     * A reply whose type is chatCmdError becomes an IllegalStateException; any other reply passes
     * through unchanged.
     */
    suspend fun checked(text: String) = command(text).also {
        check(it.optString("type") != "chatCmdError") { "Commande refusée par le moteur de messagerie." }
    }

    suspend fun invitation(): String =
        checked("/_connect $userId incognito=off")
            .getJSONObject("connLinkInvitation")
            .getString("connFullLink")

    suspend fun accept(link: String): JSONObject {
        require(link.length <= 16_000 && link.none { it == '\n' || it == '\r' })
        require(link.startsWith("simplex:") || link.startsWith("https://"))
        return checked("/_connect $userId incognito=off $link")
    }

    /**
     * A reply with no chats array yields an empty array rather than null.
     */
    suspend fun chats() = checked("/_get chats $userId pcc=on").optJSONArray("chats") ?: JSONArray()

    suspend fun createGroup(name: String) {
        // The length is checked before trim, so "  a  " passes and is sent as "a".
        require(name.isNotBlank() && name.length <= 64)
        val profile = JSONObject()
            .put("displayName", name.trim())
            .put("fullName", "")
            .put("image", JSONObject.NULL)
            .put("description", JSONObject.NULL)
            .put("groupPreferences", JSONObject.NULL)
        checked("/_group $userId incognito=off $profile")
    }

    suspend fun addMember(groupRef: String, contactRef: String) {
        // The @ is stripped, so "#3" and "@12" give "/_add #3 12 member".
        require(Regex("#[0-9]+").matches(groupRef) && Regex("@[0-9]+").matches(contactRef))
        checked("/_add $groupRef ${contactRef.removePrefix("@")} member")
    }

    suspend fun joinGroup(groupRef: String) {
        require(Regex("#[0-9]+").matches(groupRef))
        checked("/_join $groupRef")
    }

    suspend fun chat(ref: String): JSONObject {
        // count=50 bounds the history, and readAttachment only searches those items.
        require(Regex("[@#][0-9]+").matches(ref))
        return checked("/_get chat $ref count=50")
    }

    suspend fun send(ref: String, text: String) {
        require(Regex("[@#][0-9]+").matches(ref) && text.isNotBlank() && text.length <= 16_000)
        val message = JSONObject()
            .put("fileSource", JSONObject.NULL)
            .put("quotedItemId", JSONObject.NULL)
            .put("msgContent", JSONObject().put("type", "text").put("text", text))
            .put("mentions", JSONObject())
        checked("/_send $ref live=off ttl=default sign=off json ${JSONArray().put(message)}")
    }

    /**
     * The subclass can reach the protected buf, so wipe zeroes the whole internal array, including
     * spare capacity, before reset.
     */
    private class AttachmentBuffer : ByteArrayOutputStream() {
        fun wipe() {
            buf.fill(0)
            reset()
        }
    }

    private suspend fun attachment(action: String, body: JSONObject = JSONObject()) =
        JSONObject(request("attachment") {
            putString("action", action)
            putString("body", body.toString())
        })

    /**
     * The steps run in order: writeBegin with the total size, one writeChunk per CHUNK slice,
     * writeCommit, which returns the source, then the send. If CHUNK were 4, 10 bytes would go as
     * slices 0–4, 4–8 and 8–10. A failure after commit discards the source, and finish is always
     * tried, with its own failure ignored.
     */
    suspend fun sendAttachment(ref: String, name: String, mime: String, bytes: ByteArray) {
        // 5 MiB, the same cap readAttachment enforces.
        require(Regex("[@#][0-9]+").matches(ref) && bytes.size in 1..NativeAttachments.MAX)
        var source: JSONObject? = null
        try {
            attachment("writeBegin", JSONObject().put("size", bytes.size))
            var offset = 0
            while (offset < bytes.size) {
                // The end index is clamped, so the last slice may be shorter; each copy is zeroed
                // after it is sent.
                val chunk = bytes.copyOfRange(offset, minOf(offset + NativeAttachments.CHUNK, bytes.size))
                try {
                    attachment(
                        "writeChunk",
                        JSONObject().put("bytes", Base64.encodeToString(chunk, Base64.NO_WRAP))
                    )
                } finally {
                    chunk.fill(0)
                }
                offset += NativeAttachments.CHUNK
            }
            source = attachment("writeCommit")
            // File metadata travels in the message text behind this marker.
            val envelope = "CMFILE1:${JSONObject()
                .put("name", name.take(200))
                .put("mime", mime.take(200))}"
            val message = JSONObject()
                .put("fileSource", source)
                .put("quotedItemId", JSONObject.NULL)
                .put("msgContent", JSONObject().put("type", "file").put("text", envelope))
                .put("mentions", JSONObject())
            checked("/_send $ref live=off ttl=default sign=off json ${JSONArray().put(message)}")
        } catch (failure: Exception) {
            source?.let { runCatching { attachment("discard", it) } }
            throw failure
        } finally {
            runCatching { attachment("finish") }
        }
    }

    suspend fun receiveAttachment(id: Long) {
        require(id > 0)
        checked("/freceive $id approved_relays=off encrypt=on")
    }

    /**
     * The reply is accepted with or without a "chat" wrapper, and first throws
     * NoSuchElementException if no item has this fileId. The size and status are checked before
     * any read.
     */
    suspend fun readAttachment(ref: String, id: Long): ByteArray {
        val value = chat(ref)
        val history = value.optJSONObject("chat") ?: value
        val items = history.getJSONArray("chatItems")
        val file = (0 until items.length()).mapNotNull {
            items.getJSONObject(it).optJSONObject("file")
        }.first { it.getLong("fileId") == id }
        val size = file.getLong("fileSize")
        require(size in 1L..NativeAttachments.MAX)
        val status = file.getJSONObject("fileStatus").getString("type")
        require(status in setOf("rcvComplete", "sndComplete", "sndStored"))
        val buffer = AttachmentBuffer()
        try {
            val source = file.getJSONObject("fileSource")
            // The service's size is checked again. Each chunk is requested at the current buffer
            // length and must be non-empty, at most CHUNK, and not past expected, so the loop
            // stops exactly at expected.
            val expected = attachment("readBegin", JSONObject().put("source", source))
                .getInt("size").also { require(it in 1..NativeAttachments.MAX) }
            while (buffer.size() < expected) {
                val encoded = attachment(
                    "readChunk",
                    JSONObject().put("offset", buffer.size())
                ).getString("bytes")
                val decoded = Base64.decode(encoded, Base64.DEFAULT)
                try {
                    require(
                        decoded.isNotEmpty() && decoded.size <= NativeAttachments.CHUNK &&
                            buffer.size() + decoded.size <= expected
                    )
                    buffer.write(decoded)
                } finally {
                    decoded.fill(0)
                }
            }
            // toByteArray copies the data out before wipe zeroes the buffer.
            val result = buffer.toByteArray()
            buffer.wipe()
            return result
        } catch (failure: Throwable) {
            buffer.wipe()
            throw failure
        } finally {
            runCatching { attachment("finish") }
        }
    }

    /**
     * A blank reply means nothing is waiting and yields null.
     */
    suspend fun poll(): JSONObject? =
        request("poll").takeIf { it.isNotBlank() }?.let { NativeReply.parse(it) }

    /**
     * Waiters are cancelled, so suspended requests end with CancellationException. The service is
     * unbound only if it was bound, so a later open binds again.
     */
    fun close() {
        pending.values.forEach { it.cancel() }
        pending.clear()
        remote = null
        userId = 0
        if (bound) {
            context.unbindService(connection)
            bound = false
        }
    }
}
