// A stand-in for the SimpleX messaging engine (native library app-lib, package
// chat.simplex.common.platform), which can't be had here. It implements only the functions the app
// calls and answers the commands the app sends with the JSON it reads. Databases live in memory
// for the life of the JVM; every engine in the JVM reaches the others through one in-process relay
// (invitation links, contacts, groups, file transfers), so a message sent by one user is received
// by another. Files are really encrypted (AES-GCM) under their own key and nonce.
package chat.simplex.common.platform

import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

private class EngineError(message: String) : Exception(message)

private class Contact(val id: Long, val name: String, val code: String) {
    lateinit var peer: Pair<Database, Long>
    var verified = false
    var timed: JSONObject? = null
}

private class GroupNet(val name: String) {
    val members = mutableListOf<Pair<Database, Long>>()
    val roles = mutableMapOf<Database, String>()
    val ids = mutableMapOf<Database, Long>()
    fun id(database: Database) = ids.getOrPut(database) { ids.size + 1L }
}

private class Group(val id: Long, val net: GroupNet, var status: String)

private class Transfer(val source: File, val key: String, val nonce: String)

private class Database(val key: String) {
    var user: JSONObject? = null
    var filesFolder: File? = null
    var started = false
    private var ids = 0L
    fun next() = ++ids
    val contacts = mutableMapOf<Long, Contact>()
    val groups = mutableMapOf<Long, Group>()
    val items = mutableMapOf<String, MutableList<JSONObject>>()
    val unread = mutableMapOf<String, Int>()
    val ttl = mutableMapOf<String, Int>()
    val transfers = mutableMapOf<Long, Transfer>()
    val events = LinkedBlockingQueue<String>()

    fun name() = requireNotNull(user).getJSONObject("profile").getString("displayName")

    fun info(ref: String): JSONObject = when (ref[0]) {
        '@' -> {
            val contact = contacts[ref.drop(1).toLong()] ?: throw EngineError("contactNotFound")
            JSONObject().put("type", "direct").put("contact", JSONObject()
                .put("contactId", contact.id).put("localDisplayName", contact.name)
                .put("profile", JSONObject().put("displayName", contact.name))
                .put("activeConn", JSONObject().apply { if (contact.verified) put("connectionCode", JSONObject().put("securityCode", contact.code)) })
                .put("preferences", JSONObject().put("timedMessages", contact.timed ?: JSONObject().put("allow", "no"))))
        }
        '#' -> {
            val group = groups[ref.drop(1).toLong()] ?: throw EngineError("groupNotFound")
            JSONObject().put("type", "group").put("groupInfo", JSONObject()
                .put("groupId", group.id).put("localDisplayName", group.net.name)
                .put("groupProfile", JSONObject().put("displayName", group.net.name))
                .put("membership", JSONObject().put("memberStatus", group.status)))
        }
        else -> throw EngineError("invalidChatRef")
    }

    fun chat(ref: String, count: Int) = JSONObject()
        .put("chatInfo", info(ref))
        .put("chatItems", JSONArray(items[ref].orEmpty().takeLast(count)))
        .put("chatStats", JSONObject().put("unreadCount", unread[ref] ?: 0))

    fun add(ref: String, direction: String, content: JSONObject, file: JSONObject? = null, sender: String? = null): JSONObject {
        val item = JSONObject()
            .put("chatDir", JSONObject().put("type", direction).apply { sender?.let { put("groupMember", JSONObject().put("localDisplayName", it)) } })
            .put("meta", JSONObject().put("itemId", next()).put("itemTs", Instant.now().toString()).put("itemText", content.optString("text"))
                .apply { ttl[ref]?.let { put("itemTimed", JSONObject().put("ttl", it)) } })
            .put("content", JSONObject().put("type", if (direction.endsWith("Snd")) "sndMsgContent" else "rcvMsgContent").put("msgContent", content))
        file?.let { item.put("file", it) }
        items.getOrPut(ref) { mutableListOf() }.add(item)
        if (direction.endsWith("Rcv")) {
            unread[ref] = (unread[ref] ?: 0) + 1
            event(JSONObject().put("type", "newChatItems").put("chatItems", JSONArray().put(JSONObject().put("chatInfo", info(ref)).put("chatItem", item))))
        }
        return item
    }

    fun event(value: JSONObject) {
        events.add(JSONObject().put("result", value).toString())
    }
}

// The relay that joins the engines of one JVM: invitation links waiting for their peer.
private object Relay {
    val databases = mutableMapOf<String, Database>()
    val controllers = mutableMapOf<Long, Database>()
    val links = mutableMapOf<String, Database>()
    var controllerIds = 0L
}

private val random = SecureRandom()

private fun ok(type: String) = JSONObject().put("type", type)

private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

private fun cipher(mode: Int, key: String, nonce: String) = Cipher.getInstance("AES/GCM/NoPadding").apply {
    init(mode, SecretKeySpec(Base64.getUrlDecoder().decode(key), "AES"), GCMParameterSpec(128, Base64.getUrlDecoder().decode(nonce)))
}

private fun encryptTo(file: File, bytes: ByteArray): JSONObject {
    val key = ByteArray(32).also(random::nextBytes)
    val nonce = ByteArray(12).also(random::nextBytes)
    val args = JSONObject().put("fileKey", encode(key)).put("fileNonce", encode(nonce))
    file.parentFile?.mkdirs()
    file.writeBytes(cipher(Cipher.ENCRYPT_MODE, args.getString("fileKey"), args.getString("fileNonce")).doFinal(bytes))
    return args
}

// The code both ends of a contact compare: 60 digits in groups of five, from their shared link.
private fun securityCode(link: String) = MessageDigest.getInstance("SHA-256").digest(link.toByteArray())
    .joinToString("") { ((it.toInt() and 0xff) % 100).toString().padStart(2, '0') }.take(60).chunked(5).joinToString(" ")

private fun Database.command(text: String): JSONObject {
    val words = text.split(" ")
    fun userId() = requireNotNull(user) { "noActiveUser" }.getLong("userId")
    return when {
        text == "/user" -> user?.let { JSONObject().put("type", "activeUser").put("user", it) } ?: throw EngineError("noActiveUser")
        text.startsWith("/_create user ") -> {
            check(user == null) { "userExists" }
            val profile = JSONObject(text.removePrefix("/_create user ")).getJSONObject("profile")
            user = JSONObject().put("userId", 1L).put("profile", profile)
            JSONObject().put("type", "activeUser").put("user", user)
        }
        // The /_network and /_servers commands only parse their JSON and answer cmdOk. No setting
        // is stored or used, unlike the library, which applies them to its network and server
        // connections.
        text.startsWith("/_network ") -> JSONObject(text.removePrefix("/_network ")).let { ok("cmdOk") }
        text.startsWith("/_servers ") -> JSONObject(text.removePrefix("/_servers ${userId()} ")).let { ok("cmdOk") }
        text.startsWith("/set file paths ") -> {
            filesFolder = File(JSONObject(text.removePrefix("/set file paths ")).getString("appFilesFolder"))
            ok("cmdOk")
        }
        // File encryption can't be switched here: only "on" is accepted, it has no effect, and
        // every file this engine writes goes through encryptTo anyway.
        text == "/_files_encrypt on" -> ok("cmdOk")
        text == "/_start" -> { userId(); started = true; ok("chatStarted") }
        words[0] == "/_connect" && words.size == 3 -> {
            check(words[1].toLong() == userId())
            val link = "simplex:/invitation#/?v=2&smp=" + UUID.randomUUID()
            Relay.links[link] = this
            JSONObject().put("type", "invitation").put("connLinkInvitation", JSONObject().put("connFullLink", link))
        }
        words[0] == "/_connect" && words.size == 4 -> {
            check(words[1].toLong() == userId())
            val inviter = Relay.links.remove(words[3]) ?: throw EngineError("invalidConnReq")
            check(inviter !== this) { "ownInvitation" }
            val code = securityCode(words[3])
            val mine = Contact(next(), inviter.name(), code)
            val theirs = Contact(inviter.next(), name(), code)
            mine.peer = inviter to theirs.id
            theirs.peer = this to mine.id
            contacts[mine.id] = mine
            inviter.contacts[theirs.id] = theirs
            inviter.event(JSONObject().put("type", "contactConnected").put("contact", inviter.info("@${theirs.id}").getJSONObject("contact")))
            event(JSONObject().put("type", "contactConnected").put("contact", info("@${mine.id}").getJSONObject("contact")))
            ok("sentConfirmation")
        }
        text.startsWith("/_get chats ") -> {
            check(words[2].toLong() == userId())
            JSONObject().put("type", "apiChats").put("chats", JSONArray((contacts.keys.map { "@$it" } + groups.keys.map { "#$it" }).map { chat(it, 1) }))
        }
        text.startsWith("/_get chat ") -> {
            val ref = words[2]
            val value = chat(ref, words[3].removePrefix("count=").toInt())
            unread.remove(ref)
            JSONObject().put("type", "apiChat").put("chat", value)
        }
        text.startsWith("/_get code ") -> {
            val info = info(words[2])
            val contact = contacts.getValue(words[2].drop(1).toLong())
            JSONObject().put("type", "contactCode").put("contact", info.getJSONObject("contact")).put("connectionCode", contact.code)
        }
        text.startsWith("/_verify code ") -> {
            val contact = contacts[words[2].drop(1).toLong()] ?: throw EngineError("contactNotFound")
            val typed = words.drop(3).joinToString("").filter { it.isDigit() }
            if (typed == contact.code.filter { it.isDigit() }) contact.verified = true
            JSONObject().put("type", "connectionVerified").put("verified", contact.verified && typed == contact.code.filter { it.isDigit() })
                .put("expectedCode", contact.code)
        }
        words[0] == "/_group" -> {
            check(words[1].toLong() == userId())
            val net = GroupNet(JSONObject(text.substringAfter("incognito=off ")).getString("displayName"))
            val group = Group(next(), net, "memCreator")
            groups[group.id] = group
            net.members += this to group.id
            net.roles[this] = "owner"
            JSONObject().put("type", "groupCreated").put("groupInfo", info("#${group.id}").getJSONObject("groupInfo"))
        }
        words[0] == "/_add" -> {
            val group = groups[words[1].drop(1).toLong()] ?: throw EngineError("groupNotFound")
            val contact = contacts[words[2].toLong()] ?: throw EngineError("contactNotFound")
            val (peer, peerContact) = contact.peer
            val invited = Group(peer.next(), group.net, "memInvited")
            peer.groups[invited.id] = invited
            // The invitee gets a plain text item in its direct chat rather than the library's
            // group invitation item. Its group with status memInvited shows up only through /_get
            // chats.
            peer.add("@$peerContact", "directRcv", JSONObject().put("type", "text").put("text", "Invitation au groupe ${group.net.name}"))
            ok("sentGroupInvitation")
        }
        words[0] == "/_join" -> {
            val group = groups[words[1].drop(1).toLong()] ?: throw EngineError("groupNotFound")
            check(group.status == "memInvited") { "groupNotInvited" }
            group.status = "memConnected"
            group.net.members += this to group.id
            group.net.roles[this] = "member"
            ok("userAcceptedGroupSent")
        }
        words[0] == "/_send" -> {
            val ref = words[1]
            val message = JSONArray(text.substringAfter(" json ")).getJSONObject(0)
            val content = message.getJSONObject("msgContent")
            val source = message.optJSONObject("fileSource")
            val bytes = source?.let {
                val args = it.getJSONObject("cryptoArgs")
                cipher(Cipher.DECRYPT_MODE, args.getString("fileKey"), args.getString("fileNonce")).doFinal(File(it.getString("filePath")).readBytes())
            }
            fun file(status: String, id: Long) = bytes?.let {
                JSONObject().put("fileId", id).put("fileName", File(source.getString("filePath")).name).put("fileSize", it.size)
                    .put("fileStatus", JSONObject().put("type", status)).put("fileSource", if (status == "sndComplete") source else JSONObject.NULL)
            }
            // Each receiver gets its own file id, downloaded on /freceive from the sender's copy.
            fun deliver(peer: Database, peerRef: String, direction: String) {
                val id = peer.next()
                source?.let { peer.transfers[id] = Transfer(File(it.getString("filePath")), it.getJSONObject("cryptoArgs").getString("fileKey"), it.getJSONObject("cryptoArgs").getString("fileNonce")) }
                peer.add(peerRef, direction, content, file("rcvInvitation", id), name())
            }
            info(ref)
            val item = when (ref[0]) {
                '@' -> {
                    val contact = contacts.getValue(ref.drop(1).toLong())
                    // The sender's copy is marked sndComplete at once, and each peer receives its
                    // item inside this same call. No upload or delivery progress events are
                    // raised, unlike the library, where transfer happens later over the network.
                    add(ref, "directSnd", content, file("sndComplete", next())).also { deliver(contact.peer.first, "@${contact.peer.second}", "directRcv") }
                }
                else -> {
                    val group = groups.getValue(ref.drop(1).toLong())
                    check(group.status in setOf("memCreator", "memConnected")) { "groupNotJoined" }
                    add(ref, "groupSnd", content, file("sndComplete", next())).also {
                        group.net.members.filter { it.first !== this }.forEach { (peer, id) -> deliver(peer, "#$id", "groupRcv") }
                    }
                }
            }
            bytes?.fill(0)
            JSONObject().put("type", "newChatItems").put("chatItems", JSONArray().put(JSONObject().put("chatInfo", info(ref)).put("chatItem", item)))
        }
        words[0] == "/_members" -> {
            val group = groups[words[1].drop(1).toLong()] ?: throw EngineError("groupNotFound")
            JSONObject().put("type", "groupMembers").put("members", JSONArray(group.net.members.filter { it.first !== this }.map { (peer, _) ->
                JSONObject().put("groupMemberId", group.net.id(peer)).put("memberRole", group.net.roles[peer])
                    .put("memberContactId", contacts.values.firstOrNull { it.peer.first === peer }?.id ?: JSONObject.NULL)
                    .put("localDisplayName", peer.name())
            }))
        }
        words[0] == "/_remove" || words[0] == "/_member" -> {
            val group = groups[words[if (words[0] == "/_remove") 1 else 2].drop(1).toLong()] ?: throw EngineError("groupNotFound")
            check(group.net.roles[this] in setOf("owner", "admin")) { "groupUserRole" }
            val target = group.net.members.firstOrNull { group.net.id(it.first) == words[if (words[0] == "/_remove") 2 else 3].toLong() } ?: throw EngineError("groupMemberNotFound")
            if (words[0] == "/_remove") {
                group.net.members.remove(target)
                target.first.groups[target.second]?.status = "memRemoved"
                ok("userDeletedMembers")
            } else {
                group.net.roles[target.first] = words[4]
                ok("memberRoleUser")
            }
        }
        // The download finishes inside the command. The file is marked rcvComplete before
        // rcvFileAccepted is returned, and no rcvFileComplete event follows, whereas the library
        // reports completion later as an event.
        words[0] == "/freceive" -> {
            val id = words[1].toLong()
            val transfer = transfers.remove(id) ?: throw EngineError("fileNotFound")
            val file = items.values.flatten().mapNotNull { it.optJSONObject("file") }.first { it.getLong("fileId") == id }
            val bytes = cipher(Cipher.DECRYPT_MODE, transfer.key, transfer.nonce).doFinal(transfer.source.readBytes())
            val target = File(requireNotNull(filesFolder), UUID.randomUUID().toString())
            val args = try { encryptTo(target, bytes) } finally { bytes.fill(0) }
            file.put("fileStatus", JSONObject().put("type", "rcvComplete"))
                .put("fileSource", JSONObject().put("filePath", target.absolutePath).put("cryptoArgs", args))
            ok("rcvFileAccepted")
        }
        text.startsWith("/_set prefs ") -> {
            val contact = contacts[words[2].drop(1).toLong()] ?: throw EngineError("contactNotFound")
            val timed = JSONObject(words.drop(3).joinToString(" ")).getJSONObject("timedMessages")
            contact.timed = timed
            contact.peer.first.contacts[contact.peer.second]?.timed = timed
            ok("contactPrefsUpdated")
        }
        words[0] == "/_ttl" -> {
            check(words[1].toLong() == userId())
            info(words[2])
            ttl[words[2]] = words[3].toInt()
            ok("cmdOk")
        }
        text.startsWith("/_read chat ") -> {
            val item = items[words[2]].orEmpty().first { it.getJSONObject("meta").getLong("itemId") == words[3].toLong() }
            item.getJSONObject("meta").put("itemStatus", "rcvRead")
            unread[words[2]] = ((unread[words[2]] ?: 0) - 1).coerceAtLeast(0)
            ok("itemsReadForChat")
        }
        text.startsWith("/_delete item ") -> {
            val list = items[words[2]] ?: throw EngineError("chatNotFound")
            check(list.removeIf { it.getJSONObject("meta").getLong("itemId") == words[3].toLong() }) { "chatItemNotFound" }
            ok("chatItemsDeleted")
        }
        else -> throw EngineError("commandError")
    }
}

/**
 * This body is empty, so nothing is started here. The app-lib function of the same name starts the
 * Haskell runtime that every other call of the library needs.
 */
fun initHS() {}

/**
 * The confirm argument is ignored and no migration ever runs; the library uses it to decide
 * whether pending migrations are applied. A database is only created or looked up by path. Each
 * successful open hands out a new controller id for the same in-memory database, and an open with
 * another key answers errorNotADatabase.
 */
fun chatMigrateInit(dbPath: String, dbKey: String, confirm: String): Array<Any> = synchronized(Relay) {
    val database = Relay.databases.getOrPut(dbPath) { Database(dbKey) }
    if (database.key != dbKey) return arrayOf(JSONObject().put("type", "errorNotADatabase").put("dbFile", dbPath).toString(), 0L)
    val controller = ++Relay.controllerIds
    Relay.controllers[controller] = database
    arrayOf(ok("ok").toString(), controller)
}

fun chatSendCmdRetry(ctrl: Long, msg: String, retryNum: Int): String = synchronized(Relay) {
    val database = Relay.controllers[ctrl] ?: return JSONObject().put("error", JSONObject().put("type", "error").put("errorType", ok("noController"))).toString()
    try {
        JSONObject().put("result", database.command(msg)).toString()
    } catch (failure: Exception) {
        JSONObject().put("error", JSONObject().put("type", "error").put("errorType", ok("commandError").put("message", failure.message ?: failure.javaClass.simpleName))).toString()
    }
}

fun chatRecvMsgWait(ctrl: Long, timeout: Int): String {
    val database = synchronized(Relay) { Relay.controllers[ctrl] } ?: return ""
    return database.events.poll(timeout.toLong(), TimeUnit.MICROSECONDS) ?: ""
}

fun chatWriteFile(ctrl: Long, path: String, buffer: ByteBuffer): String {
    val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
    return try {
        JSONObject().put("type", "result").put("cryptoArgs", encryptTo(File(path), bytes)).toString()
    } catch (failure: Exception) {
        JSONObject().put("type", "error").put("writeError", failure.message).toString()
    } finally {
        bytes.fill(0)
    }
}

fun chatReadFile(path: String, key: String, nonce: String): Array<Any> = try {
    arrayOf(0, cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(File(path).readBytes()))
} catch (failure: Exception) {
    arrayOf(1, ByteArray(0))
}
