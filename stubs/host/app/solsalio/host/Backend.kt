// A stand-in for the SolsaLio backend service (AccessClient.BASE and the skins catalog of
// SkinStore), which can't be had here: a small HTTP server on loopback keeping its data in memory.
// The app reaches it when the system property solsalio.services is set to start()'s URL. Every
// subscription/licence endpoint refuses.
package app.solsalio.host

import app.solsalio.mobile.AccessClient
import app.solsalio.mobile.SkinStore
import app.solsalio.mobile.TorGateway
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator
import org.json.JSONArray
import org.json.JSONObject

/** [admins]: usernames (any case) whose accounts administer the skins catalog. */
class Backend(private val admins: Set<String> = emptySet()) {
    private class Failure(val status: Int) : Exception()
    private class Device(val key: PublicKey, val encoded: String, var username: String?)
    private class Mailbox(val address: String, val publicKey: String, val messages: LinkedHashMap<String, ByteArray> = LinkedHashMap())
    private class Room(val capability: String, val owner: String)

    private val random = SecureRandom()
    private val prefix = URI(AccessClient.BASE).path
    private val devices = HashMap<String, Device>()
    private val invitations = HashMap<String, String?>()
    private val nonces = HashMap<String, String>()
    private val tokens = HashMap<String, Pair<String, Long>>()
    private val supportKeys = HashMap<String, JSONObject>()
    private val supportMessages = ArrayList<JSONObject>()
    private val mailboxes = HashMap<String, Mailbox>()
    private val rooms = HashMap<String, Room>()
    private val skins = LinkedHashMap<String, JSONObject>()
    // The relays' identity, made at each start; bootstrap names the relays with it.
    private val relay = hex(ByteArray(16).also(random::nextBytes))
    private var server: HttpServer? = null

    /** Mail accepted for addresses outside this service (the SMTP gateway's queue). */
    val outbox = ArrayList<JSONObject>()

    /** The official support identity ({device, signature}) once the operator publishes one. */
    @Volatile var supportIdentity: JSONObject? = null

    fun start(): String {
        val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        started.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        started.start()
        server = started
        return "http://${InetAddress.getLoopbackAddress().hostAddress}:${started.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** An invitation code a new device activates with (/v1/devices/activate), for [username]'s account. */
    @Synchronized
    fun invite(username: String? = null): String = hex(ByteArray(12).also(random::nextBytes)).also { invitations[it] = username }

    /** Receives an external mail for [address] (the gateway's inbound side), kept OpenPGP-encrypted to the mailbox's key. */
    @Synchronized
    fun deliver(address: String, from: String, subject: String, body: String, attachments: List<Triple<String, String, ByteArray>> = emptyList()): String {
        val mailbox = mailboxes.values.first { it.address == address }
        val files = JSONArray(attachments.map { (name, mime, bytes) ->
            JSONObject().put("name", name).put("mime", mime).put("base64", Base64.getEncoder().encodeToString(bytes))
        })
        val mail = JSONObject().put("schema", "solsalio-external-mail-v1").put("from", from).put("to", address)
            .put("subject", subject).put("body", body).put("attachments", files)
        val id = "${System.currentTimeMillis() / 1000}-${hex(ByteArray(16).also(random::nextBytes))}"
        mailbox.messages[id] = encrypt(mail.toString().toByteArray(), mailbox.publicKey)
        return id
    }

    private fun answer(exchange: HttpExchange) {
        val (status, reply) = try {
            val body = exchange.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { JSONObject(String(it)) } ?: JSONObject()
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery
            synchronized(this) {
                when {
                    exchange.requestMethod == "GET" && path == URI(SkinStore.CATALOG).path -> 200 to JSONObject().put("skins", JSONArray(skins.values))
                    path.startsWith("$prefix/") -> 200 to route(exchange, path.removePrefix(prefix), query, body)
                    else -> throw Failure(404)
                }
            }
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.status)
        } catch (_: Exception) {
            422 to JSONObject().put("error", 422)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (exchange.requestMethod != "HEAD") exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: String, query: String?, body: JSONObject): JSONObject {
        val post = exchange.requestMethod == "POST"
        // Subscription and licence endpoints: enrolment, membership status, renewal. All refused.
        if (path.startsWith("/v1/subscription") || path.startsWith("/v1/membership") || path.startsWith("/v1/licen")) {
            throw Failure(if (path.startsWith("/v1/subscription/enroll")) 403 else 402)
        }
        when (path) {
            "/v1/devices/activate" -> return activate(body)
            "/v1/auth/challenge" -> return challenge(body)
            "/v1/auth/session" -> return session(body)
        }
        val id = device(exchange)
        val device = devices.getValue(id)
        return when {
            path == "/v1/bootstrap" -> JSONObject()
                .put("username", device.username ?: JSONObject.NULL)
                .put("smp", JSONArray().put("smp://$relay@${TorGateway.SMP}:5223"))
                .put("xftp", JSONArray().put("xftp://$relay@${TorGateway.XFTP}:5443"))
            path == "/v1/account" && post -> register(id, device, body.getString("username"))
            path == "/v1/account" -> account(id, device)
            path == "/v2/skins" && post -> {
                if (device.username?.lowercase() !in admins.map { it.lowercase() }) throw Failure(403)
                body.getString("id").also { skins.remove(it); skins[it] = body }
                JSONObject().put("id", body.getString("id"))
            }
            // The TURN URL, and below the call URL, are fixed addresses on the reserved example
            // domain, so no call can connect through them. The credential and join token are fresh
            // random values that nothing checks.
            path == "/v1/calls/turn" -> JSONObject().put("urls", JSONArray().put("turns:calls.example:443"))
                .put("username", id).put("credential", token())
            path == "/v1/calls/rooms" -> token().let { room ->
                Room(token(), token()).also { rooms[room] = it }.let {
                    JSONObject().put("roomId", room).put("capability", it.capability).put("ownerCapability", it.owner)
                }
            }
            path == "/v1/calls/join" -> {
                val room = rooms[body.getString("roomId")] ?: throw Failure(404)
                if (body.getString("capability") !in setOf(room.capability, room.owner)) throw Failure(403)
                JSONObject().put("url", "wss://calls.example").put("token", token())
            }
            path == "/v1/calls/close" -> {
                val room = rooms[body.getString("roomId")] ?: throw Failure(404)
                if (body.getString("capability") != room.owner) throw Failure(403)
                rooms.remove(body.getString("roomId"))
                JSONObject().put("closed", true)
            }
            path == "/v1/mail/status" -> JSONObject().put("enabled", true).put("activated", id in mailboxes)
                .put("address", mailboxes[id]?.address ?: "")
            path == "/v1/mail/activate" -> {
                val alias = body.getString("alias")
                if (!alias.matches(Regex("[a-z0-9][a-z0-9._-]{2,31}"))) throw Failure(422)
                // Mail addresses use the reserved example domain, so a mailbox is reached only
                // through deliver or a send from another local mailbox.
                val address = "$alias@mailbox.example"
                if (id in mailboxes || mailboxes.values.any { it.address == address }) throw Failure(409)
                encrypt(ByteArray(1), body.getString("publicKey"))
                mailboxes[id] = Mailbox(address, body.getString("publicKey"))
                JSONObject().put("address", address)
            }
            path == "/v1/mail/messages" -> JSONObject().put("messages", JSONArray(
                mailbox(id).messages.keys.map { JSONObject().put("id", it) }
            ))
            path.startsWith("/v1/mail/messages/") -> {
                val message = path.removePrefix("/v1/mail/messages/")
                JSONObject().put("id", message).put("openPgp", Base64.getEncoder().encodeToString(
                    mailbox(id).messages[message] ?: throw Failure(404)
                ))
            }
            path == "/v1/mail/send" -> {
                val from = mailbox(id).address
                if (!body.optBoolean("externalAcknowledged")) throw Failure(422)
                val to = body.getString("to")
                val local = mailboxes.values.firstOrNull { it.address == to }
                // Mail to an address with no local mailbox is only queued in outbox with a random
                // id. Nothing is sent over SMTP.
                val sent = if (local != null) deliver(to, from, body.getString("subject"), body.getString("body"))
                else token().also { outbox += JSONObject(body.toString()).put("from", from).put("id", it) }
                JSONObject().put("id", sent).put("accepted", true)
            }
            path == "/v1/support/identity" -> supportIdentity ?: throw Failure(404)
            path == "/v1/support/key" -> {
                supportKeys[id] = JSONObject().put("deviceKey", device.encoded)
                    .put("publicKey", body.getString("publicKey")).put("signature", body.getString("signature"))
                JSONObject().put("device", id)
            }
            path.startsWith("/v1/support/peer/") -> supportKeys[path.removePrefix("/v1/support/peer/")] ?: throw Failure(404)
            path == "/v1/support/messages" && post -> {
                val peer = body.getString("peer")
                if (peer !in supportKeys) throw Failure(404)
                val message = JSONObject().put("id", supportMessages.size + 1L).put("sender", id).put("peer", peer)
                    .put("nonce", body.getString("nonce")).put("ciphertext", body.getString("ciphertext"))
                    .put("signature", body.getString("signature"))
                supportMessages += message
                JSONObject().put("id", message.getLong("id"))
            }
            path.startsWith("/v1/support/messages/") -> {
                val peer = path.removePrefix("/v1/support/messages/")
                val after = query?.removePrefix("after=")?.toLong() ?: 0L
                JSONObject().put("messages", JSONArray(supportMessages.filter {
                    it.getLong("id") > after && setOf(it.getString("sender"), it.getString("peer")) == setOf(id, peer)
                }))
            }
            else -> throw Failure(404)
        }
    }

    private fun activate(body: JSONObject): JSONObject {
        val invitation = body.getString("invitation")
        if (invitation !in invitations) throw Failure(403)
        val encoded = body.getString("publicKey")
        val raw = Base64.getUrlDecoder().decode(encoded)
        val id = hex(MessageDigest.getInstance("SHA-256").digest(raw))
        if (id in devices) throw Failure(409)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(raw))
        devices[id] = Device(key, encoded, invitations.remove(invitation))
        return JSONObject().put("deviceId", id)
    }

    private fun challenge(body: JSONObject): JSONObject {
        val id = body.getString("deviceId")
        if (id !in devices) throw Failure(401)
        val nonce = token()
        nonces[id] = nonce
        return JSONObject().put("nonce", nonce).put("message", "solsalio-auth-v1\n${AccessClient.BASE}\n$id\n$nonce")
    }

    private fun session(body: JSONObject): JSONObject {
        val id = body.getString("deviceId")
        val nonce = nonces.remove(id)
        if (nonce == null || nonce != body.getString("nonce")) throw Failure(401)
        val valid = Signature.getInstance("SHA256withECDSA").run {
            initVerify(devices.getValue(id).key)
            update("solsalio-auth-v1\n${AccessClient.BASE}\n$id\n$nonce".toByteArray())
            verify(Base64.getUrlDecoder().decode(body.getString("signature")))
        }
        if (!valid) throw Failure(401)
        val token = token()
        tokens[token] = id to System.currentTimeMillis() + 3_600_000
        return JSONObject().put("token", token).put("expiresIn", 3600)
    }

    private fun device(exchange: HttpExchange): String {
        val (id, expires) = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Failure(401)
        if (expires < System.currentTimeMillis()) throw Failure(401)
        return id
    }

    private fun account(id: String, device: Device) = JSONObject()
        .put("username", device.username ?: JSONObject.NULL)
        .put("deviceId", id)
        .put("role", if (device.username?.lowercase() in admins.map { it.lowercase() }) "skin-admin" else "user")

    /** Reserves a name for a device without one, or changes the letter case of its own. */
    private fun register(id: String, device: Device, username: String): JSONObject {
        if (!username.matches(Regex("[A-Za-z][A-Za-z0-9_-]{2,31}"))) throw Failure(422)
        val current = device.username
        if (current != null && !current.equals(username, true)) throw Failure(409)
        if (devices.values.any { it !== device && it.username.equals(username, true) }) throw Failure(409)
        device.username = username
        return account(id, device)
    }

    private fun mailbox(id: String) = mailboxes[id] ?: throw Failure(404)

    private fun encrypt(clear: ByteArray, armoredPublic: String): ByteArray {
        val provider = BouncyCastleProvider()
        val ring = PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(ByteArrayInputStream(armoredPublic.toByteArray())), JcaKeyFingerprintCalculator())
        val key = ring.keyRings.asSequence().flatMap { it.publicKeys.asSequence() }.first { it.isEncryptionKey }
        val generator = PGPEncryptedDataGenerator(
            JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(random).setProvider(provider)
        )
        generator.addMethod(JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(provider))
        val output = ByteArrayOutputStream()
        generator.open(output, ByteArray(4096)).use { encrypted ->
            PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "", clear.size.toLong(), Date()).use { it.write(clear) }
        }
        return output.toByteArray()
    }

    private fun token() = hex(ByteArray(16).also(random::nextBytes))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
}
