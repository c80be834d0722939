package app.solsalio.mobile

import org.json.JSONObject

/**
 * Sets up the engine's user profile and network from the backend bootstrap, then starts the chat;
 * returns the user id that the client's commands carry.
 */
object NativeProfile {
    suspend fun configure(
        bootstrap: JSONObject,
        name: String,
        proxy: String?,
        command: suspend (String) -> JSONObject,
    ): Long {
        suspend fun checked(text: String) = command(text).also {
            check(it.optString("type") != "chatCmdError") { "Profil de messagerie refusé par le moteur." }
        }
        // An existing database keeps its user; a new one gets a profile under the account name.
        val user = command("/user").takeIf { it.optString("type") == "activeUser" } ?: checked(
            "/_create user " + JSONObject()
                .put("profile", JSONObject().put("displayName", name.trim().take(64)).put("fullName", ""))
                .put("pastTimestamp", false)
        )
        val userId = user.getJSONObject("user").getLong("userId")
        // Over Tor the engine reaches its relays through the app's SOCKS proxy; direct otherwise.
        checked("/_network " + JSONObject().put("socksProxy", proxy ?: JSONObject.NULL).put("hostMode", "publicHost").put("requiredHostMode", proxy != null))
        val servers = JSONObject()
        listOf("smp", "xftp").forEach { kind -> bootstrap.optJSONArray(kind)?.let { servers.put(kind, it) } }
        if (servers.length() > 0) checked("/_servers $userId $servers")
        checked("/_start")
        return userId
    }
}
