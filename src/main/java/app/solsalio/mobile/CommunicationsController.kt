/*
 * Holds the state of one unlocked messaging session and turns each user request into work on the
 * messaging engine in `native`, the vault and the account service. Public methods wrap their work
 * in action(), which passes the current generation along, and steps inside a suspended block call
 * current() to stop once close() ran or the vault locked. connect() opens the engine, fills the
 * chat list and mail, and starts polling. refresh(), load() and refreshMail() rebuild `state` from
 * the engine's JSON through text(), sent(), conversation() and message(). Each update replaces
 * `state` with a copy, so the screens that read it see one consistent value.
 */
package app.solsalio.mobile

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solsalio.core.Entry
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Messaging, internal mail, calls and account details of one unlocked session. Every action runs
 * through ActionJob, one at a time; close() bumps the generation so older work is dropped.
 */
class CommunicationsController(
    context: Context,
    internal val vault: VaultStore,
    private val scope: CoroutineScope,
    private val onVaultChanged: () -> Unit = {},
) {
    // close() clears or closes access, externalMail, conference and native together; licence is
    // left untouched.
    val access = AccessClient({ vault.isUnlocked() })
    val licence = LicenceChat(vault, access)
    val conference = ConferenceController(context, access, scope)
    internal val native = MessagingClient(context) { vault.isUnlocked() }
    val externalMail = ExternalMailController(access, vault, scope, onVaultChanged)
    // Always replaced whole through copy(); the internal setter lets the jobs in this package
    // update it too.
    var state by mutableStateOf(CommunicationsState())
        internal set
    // Changed only by close(); a block compares the epoch it captured with this value to learn
    // whether its session has ended.
    internal var generation = 0
        private set
    // Set by connect() and cancelled by close(), so at most one poll loop belongs to the current
    // session.
    private var poll: Job? = null
    // When false, refresh() keeps the open chat selected but does not reload its messages.
    private var messagesVisible = false

    // A request made while another is busy, or while the vault is locked, returns at once and is
    // dropped, not queued.
    private fun action(block: suspend () -> Unit) {
        if (state.busy || !vault.isUnlocked()) return
        // busy is set before the coroutine starts, so a second tap in the same frame already sees
        // it; the old error is cleared for the new attempt.
        state = state.copy(busy = true, error = null)
        val epoch = generation
        scope.launch { ActionJob(block, this@CommunicationsController, epoch).run() }
    }

    // Called after each suspension that may outlast the session, so late results are never written
    // into a closed or locked session.
    private fun current(epoch: Int) {
        if (generation != epoch || !vault.isUnlocked()) throw CancellationException("Coffre verrouillé")
    }

    fun connect(username: String) = action {
        val epoch = generation
        // A missing secret makes requireNotNull throw IllegalArgumentException, which ends the
        // action before anything is opened.
        val secret = withContext(Dispatchers.IO) { requireNotNull(MessagingSecret(this@CommunicationsController)()) }
        val (bootstrap, account) = try {
            withContext(Dispatchers.IO) { BootstrapLookup(this@CommunicationsController)() to AccountLookup(this@CommunicationsController)() }
        } catch (failure: Throwable) {
            // The secret is zeroed if either lookup fails; on success it is handed to native.open.
            secret.fill(0)
            throw failure
        }
        // Checked again after the IO work, so the engine is not opened for a session that closed
        // meanwhile.
        current(epoch)
        native.open(secret, bootstrap, username)
        // isNull is true both for a missing key and for JSON null, and either case gives a null
        // name.
        val name = if (account.isNull("username")) null else account.getString("username")
        withContext(Dispatchers.IO) {
            if (name != null) WriteAccountProfile(account, this@CommunicationsController)()
            PrepareLicence(this@CommunicationsController)()
        }
        val device = withContext(Dispatchers.IO) { access.deviceId() }
        // A last check before the session is marked as connected.
        current(epoch)
        state = state.copy(
            connected = true, status = "Messagerie connectée", accountName = name,
            skinAdmin = account.optString("role") == "skin-admin", deviceId = device,
        )
        // This order matters: refreshMail() walks state.chats, which refresh() has just filled.
        refresh()
        refreshMail()
        poll = scope.launch { ConnectPollLoop(this@CommunicationsController)(this) }
    }

    // The generation is bumped first, so running blocks fail at their next current(); the reset
    // state also clears busy.
    fun close() {
        generation += 1
        poll?.cancel()
        poll = null
        externalMail.clear()
        conference.close()
        native.close()
        access.clear()
        state = CommunicationsState()
    }

    fun dismiss() {
        state = state.copy(error = null, invitation = null, verification = null, sharing = null)
    }

    internal fun currentUser() = native.userId

    fun setMessagesVisible(visible: Boolean) {
        messagesVisible = visible
    }

    // Reloads the chat list, and the open chat while the messages screen shows it.
    internal suspend fun refresh() {
        // Chats whose type conversation() does not know map to null and are left out.
        val chats = native.chats().let { array -> (0 until array.length()).mapNotNull { conversation(array.getJSONObject(it)) } }
        // The selection is kept only while its ref is still listed, and it is swapped for the
        // fresh Conversation; if "@7" is gone, selected becomes null.
        val selected = state.selected?.let { open -> chats.firstOrNull { it.ref == open.ref } }
        state = state.copy(chats = chats, selected = selected, messages = if (selected == null) emptyList() else state.messages)
        if (selected != null && messagesVisible) load(selected)
    }

    internal suspend fun load(conversation: Conversation) {
        val value = native.chat(conversation.ref)
        // The engine may wrap the chat under "chat" or return it bare; both forms are accepted.
        val chat = value.optJSONObject("chat") ?: value
        val items = chat.getJSONArray("chatItems")
        state = state.copy(
            selected = conversation(chat) ?: conversation,
            messages = (0 until items.length()).map { message(items.getJSONObject(it)) },
        )
    }

    // An index outside state.chats throws inside the action.
    fun open(index: Int) = action { load(state.chats[index]) }

    fun back() {
        state = state.copy(selected = null, messages = emptyList())
    }

    fun invite() = action { state = state.copy(invitation = native.invitation()) }

    fun accept(link: String) = action {
        native.accept(link.trim())
        refresh()
    }

    fun createGroup(name: String) = action {
        native.createGroup(name)
        refresh()
    }

    fun joinGroup() = join(requireNotNull(state.selected).ref)

    fun join(identifier: String) = action {
        native.joinGroup(identifier)
        refresh()
    }

    fun revealMessage(id: Long) = action {
        // Marks the item as read, which starts the countdown of a timed message (see message()).
        native.checked("/_read chat ${requireNotNull(state.selected).ref} $id")
        refresh()
    }

    fun addMember(contactRef: String) = action {
        native.addMember(requireNotNull(state.selected).ref, contactRef)
        state = state.copy(status = "Invitation au groupe envoyée")
    }

    // KICK removes a contact from the open group, PROMOTE makes it an administrator.
    fun adminGroup(operation: String, contactRef: String) = action {
        val group = requireNotNull(state.selected).ref
        // Example: operation "KICK", group "#3" and contactRef "@42" pass; "42" or "@x" fail the
        // regex.
        require(operation in setOf("KICK", "PROMOTE") && group.startsWith("#") && Regex("@[0-9]+").matches(contactRef))
        val members = native.checked("/_members $group").getJSONArray("members")
        // The engine removes or promotes by groupMemberId, not by contact id, so the member whose
        // memberContactId equals 42 is looked up first.
        val member = (0 until members.length()).map { members.getJSONObject(it) }
            .firstOrNull { it.optLong("memberContactId") == contactRef.drop(1).toLong() }
            ?: throw IllegalStateException("Ce contact n'est pas membre du groupe.")
        val id = member.getLong("groupMemberId")
        native.checked(if (operation == "KICK") "/_remove $group $id" else "/_member role $group $id admin")
        state = state.copy(status = if (operation == "KICK") "Membre retiré du groupe" else "Membre promu administrateur")
    }

    fun send(text: String, onSent: () -> Unit = {}) = action {
        val chat = requireNotNull(state.selected)
        // Runs before the text leaves, so a pinned contact whose code no longer matches gets
        // nothing.
        checkContactBeforeSharing(chat.ref)
        native.send(chat.ref, text)
        // Called after the send succeeds and before the chat reloads.
        onSent()
        load(chat)
    }

    fun deleteMessage(id: Long, incoming: Boolean) = action {
        val chat = requireNotNull(state.selected)
        native.checked("/_delete item ${chat.ref} $id ${if (incoming) "internal" else "broadcast"}")
        load(chat)
    }

    fun chooseAttachment() = action {
        state = state.copy(sharing = withContext(Dispatchers.IO) { AttachmentFiles(this@CommunicationsController)() })
    }

    fun sendAttachment(file: Entry) = action {
        val chat = requireNotNull(state.selected)
        val bytes = withContext(Dispatchers.IO) { ReadAttachmentBytes(this@CommunicationsController, file)() }
        try {
            checkContactBeforeSharing(chat.ref)
            // The bytes are zeroed even when the contact check throws; in that case sharing stays
            // set.
            native.sendAttachment(chat.ref, file.name, file.mime, bytes)
        } finally {
            bytes.fill(0)
        }
        state = state.copy(sharing = null)
        load(chat)
    }

    fun receiveAttachment(file: ChatAttachment) = action { ReceiveAttachmentJob(file, this)() }

    fun saveAttachment(file: ChatAttachment) = action {
        val bytes = native.readAttachment(requireNotNull(state.selected).ref, file.id)
        try {
            withContext(Dispatchers.IO) { SaveAttachmentJob(this@CommunicationsController, file, bytes)() }
        } finally {
            bytes.fill(0)
        }
        // Tells the owner that the vault now holds a new entry.
        onVaultChanged()
        state = state.copy(status = "Pièce jointe ajoutée au coffre chiffré")
    }

    // Offers a timer for new messages in the open direct chat; null turns it off.
    fun offerDisappearing(seconds: Int?) = action {
        val chat = requireNotNull(state.selected)
        // Direct chats only; 30 seconds up to 604800, which is seven days.
        require(chat.ref.startsWith("@") && (seconds == null || seconds in 30..604800))
        // Example: 300 sends {"timedMessages":{"allow":"yes","ttl":300}}; null sends
        // {"allow":"no"}.
        val timed = if (seconds == null) JSONObject().put("allow", "no") else JSONObject().put("allow", "yes").put("ttl", seconds)
        native.checked("/_set prefs ${chat.ref} ${JSONObject().put("timedMessages", timed)}")
        refresh()
    }

    // The field takes the new value at once, while the offer goes through action() and is dropped
    // when busy or locked.
    var disappearing: Int? = null
        set(value) { field = value; offerDisappearing(value) }

    fun expire(seconds: Int) = action { ExpireJob(seconds, this)() }

    fun verification() = action {
        val chat = requireNotNull(state.selected)
        require(chat.ref.startsWith("@"))
        val code = native.checked("/_get code ${chat.ref}")
        val pin = withContext(Dispatchers.IO) { ContactPinLookup(this@CommunicationsController, chat)() }
        // Only whether a pin exists matters here, so its bytes are zeroed at once.
        pin?.fill(0)
        state = state.copy(verification = ContactVerification(chat.ref, chat.title, code.getString("connectionCode"), verified(code), pinned = pin != null))
    }

    fun verifyPeer(code: String) = action {
        val verification = requireNotNull(state.verification)
        // A code that verification refuses never reaches the engine.
        require(verification.accepts(code))
        val verified = native.checked("/_verify code ${verification.ref} ${code.trim()}").getBoolean("verified")
        if (verified) {
            // If the contact is not listed, a bare Conversation stands in, carrying its ref and
            // name.
            val chat = state.chats.firstOrNull { it.ref == verification.ref } ?: Conversation(verification.ref, verification.name, "")
            // Spaces are removed before pinning, so "12 34" is stored as "1234".
            val pin = verification.code.replace(" ", "").toByteArray(Charsets.UTF_8)
            try { withContext(Dispatchers.IO) { ContactPinWrite(this@CommunicationsController, chat, pin)() } } finally { pin.fill(0) }
        }
        // A mismatch never clears a verified or pinned flag that was already true.
        state = state.copy(verification = verification.copy(
            verified = verified || verification.verified, pinned = verified || verification.pinned,
            feedback = if (verified) "Codes identiques : contact vérifié." else "Les codes ne correspondent pas.",
        ))
    }

    // A pinned contact must still show its pinned, verified code before anything is sent to it.
    internal suspend fun checkContactBeforeSharing(peer: String) {
        // Only direct chats ("@" refs) can carry a pin; groups skip the check.
        if (!peer.startsWith("@")) return
        val chat = state.chats.firstOrNull { it.ref == peer } ?: Conversation(peer, "", "")
        // Returns when no pin is stored for this contact, so unpinned contacts are not checked.
        val pinned = withContext(Dispatchers.IO) { ContactPinLookup(this@CommunicationsController, chat)() } ?: return
        try {
            val code = native.checked("/_get code $peer")
            checkPinnedContact(String(pinned, Charsets.UTF_8), code.getString("connectionCode"), verified(code))
        } finally {
            pinned.fill(0)
        }
    }

    fun changeAccountCase(name: String) = action { ChangeAccountCase(name, this)() }

    fun publishSkin(skin: Skin) = action {
        withContext(Dispatchers.IO) { PublishSkinJob(this@CommunicationsController, skin)() }
        state = state.copy(status = "Skin publiée pour tous les appareils")
    }

    // Creates a room and sends its invitation into the open chat.
    fun createCall() = action {
        val chat = requireNotNull(state.selected) { "Ouvrez d'abord une discussion." }
        checkContactBeforeSharing(chat.ref)
        // The invitation produced by conference.create() is sent as an ordinary message into the
        // chat.
        native.send(chat.ref, conference.create())
        load(chat)
    }

    fun joinCall(invitation: String) = action { conference.join(invitation) }

    // Saved mail (drafts, external copies) with the internal mail received and sent in the chats.
    internal suspend fun refreshMail() {
        val saved = withContext(Dispatchers.IO) { vault.loadMail() }
        val internal = state.chats.flatMap { chat ->
            val value = native.chat(chat.ref)
            val items = (value.optJSONObject("chat") ?: value).getJSONArray("chatItems")
            (0 until items.length()).mapNotNull { index ->
                val item = items.getJSONObject(index)
                val text = text(item)
                if (!text.startsWith("CMMAIL1:")) return@mapNotNull null
                // Items with the prefix but a body that is not valid JSON are skipped silently.
                val mail = runCatching { JSONObject(text.removePrefix("CMMAIL1:")) }.getOrNull() ?: return@mapNotNull null
                val meta = item.getJSONObject("meta")
                MailItem(
                    id = UUID.nameUUIDFromBytes("${chat.ref}:${meta.getLong("itemId")}".toByteArray()).toString(),
                    peer = chat.ref, recipient = chat.title, subject = mail.optString("subject"), body = mail.optString("body"),
                    time = Instant.parse(meta.getString("itemTs")).toEpochMilli(), sent = sent(item),
                )
            }
        }
        // Saved mail comes first, followed by internal mail in chat order.
        state = state.copy(mail = saved + internal)
    }

    fun reload() = action {
        refresh()
        refreshMail()
    }

    fun saveDraft(item: MailItem) = action {
        withContext(Dispatchers.IO) { SaveDraftJob(this@CommunicationsController, item)() }
        refreshMail()
    }

    fun sendMail(item: MailItem, onSent: () -> Unit = {}) = action { SendMailJob(item, this, onSent)() }

    fun discardDraft(item: MailItem) = action {
        withContext(Dispatchers.IO) { DiscardDraftJob(this@CommunicationsController, item)() }
        refreshMail()
    }

    private fun verified(code: JSONObject) =
        code.getJSONObject("contact").optJSONObject("activeConn")?.optJSONObject("connectionCode") != null

    private fun text(item: JSONObject) =
        item.optJSONObject("content")?.optJSONObject("msgContent")?.optString("text")
            ?: item.getJSONObject("meta").optString("itemText")

    // For example "directSnd" or "groupSnd" counts as sent, and "directRcv" does not.
    private fun sent(item: JSONObject) = item.getJSONObject("chatDir").getString("type").endsWith("Snd")

    private fun conversation(chat: JSONObject): Conversation? {
        val info = chat.getJSONObject("chatInfo")
        val items = chat.optJSONArray("chatItems") ?: JSONArray()
        // The preview comes from the last item, with the app's own prefixes replaced by a label.
        val last = if (items.length() > 0) text(items.getJSONObject(items.length() - 1)) else ""
        val preview = when {
            last.startsWith("CMMAIL1:") -> "Courrier interne"
            last.startsWith("CMCALL1:") -> "Invitation à une conférence privée"
            last.startsWith("CMFILE1:") -> "Pièce jointe"
            else -> last
        }
        // A missing chatStats counts as zero unread.
        val unread = (chat.optJSONObject("chatStats")?.optInt("unreadCount") ?: 0) > 0
        return when (info.getString("type")) {
            "direct" -> {
                val contact = info.getJSONObject("contact")
                val timed = contact.optJSONObject("preferences")?.optJSONObject("timedMessages")
                Conversation(
                    "@" + contact.getLong("contactId"), contact.getJSONObject("profile").getString("displayName"), preview,
                    unread = unread,
                    timerStatus = timed?.takeIf { it.optString("allow") == "yes" }?.let { "Messages éphémères : ${it.getInt("ttl")} s" },
                )
            }
            "group" -> {
                val group = info.getJSONObject("groupInfo")
                // A pending group invitation replaces the preview with a join prompt.
                val invited = group.optJSONObject("membership")?.optString("memberStatus") == "memInvited"
                Conversation(
                    "#" + group.getLong("groupId"), group.getJSONObject("groupProfile").getString("displayName"),
                    if (invited) "Invitation au groupe · Rejoindre" else preview, unread = unread,
                )
            }
            else -> null
        }
    }

    private fun message(item: JSONObject): ConversationMessage {
        val text = text(item)
        val attachment = item.optJSONObject("file")?.let { file ->
            val envelope = runCatching { JSONObject(text.removePrefix("CMFILE1:")) }.getOrNull()
            ChatAttachment(
                file.getLong("fileId"), file.getLong("fileSize"),
                envelope?.optString("name")?.takeIf { it.isNotBlank() } ?: file.optString("fileName"),
                envelope?.optString("mime")?.takeIf { it.isNotBlank() } ?: "application/octet-stream",
                file.getJSONObject("fileStatus").getString("type"),
            )
        }
        val meta = item.getJSONObject("meta")
        // A received timed message counts down only once read, so it is unread until shown.
        val unreadTimed = !sent(item) && meta.has("itemTimed") && meta.optString("itemStatus") != "rcvRead"
        return ConversationMessage(meta.getLong("itemId"), text, sent(item), attachment, unreadTimed)
    }
}
