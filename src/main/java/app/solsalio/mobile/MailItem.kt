/*
 * Holds one mail entry and converts it to and from JSON for storage under a per-id name. Parsing
 * rejects ids that are not canonical UUIDs and fields that exceed the length limits.
 */
package app.solsalio.mobile

import java.util.UUID
import org.json.JSONObject

data class MailItem(val id: String = UUID.randomUUID().toString(), val peer: String = "", val recipient: String = "", val subject: String = "", val body: String = "", val time: Long = System.currentTimeMillis(), val sent: Boolean = false, val external: Boolean = false, val draft: Boolean = false, val nativeTimedId: Long? = null) {
    /**
     * nativeTimedId is not written, so an item that goes through json and then parse comes back
     * with null there.
     */
    fun json() = JSONObject().put("id", id).put("peer", peer).put("recipient", recipient).put("subject", subject).put("body", body).put("time", time).put("sent", sent).put("external", external).put("draft", draft)
    val storageName get() = "ui-mail-$id"
    /**
     * Requires the id to match its own canonical UUID form, the subject to be at most 200
     * characters, the body at most 15000, the peer at most 100 and the recipient at most 254. A
     * failed check throws.
     */
    companion object { fun parse(json: JSONObject) = MailItem(json.getString("id"), json.getString("peer"), json.getString("recipient"), json.getString("subject"), json.getString("body"), json.getLong("time"), json.getBoolean("sent"), json.getBoolean("external"), json.getBoolean("draft")).also { item -> require(UUID.fromString(item.id).toString() == item.id && item.subject.length <= 200 && item.body.length <= 15000 && item.peer.length <= 100 && item.recipient.length <= 254) } }
}
