/*
 * Saves only the username from an account JSON as the account-profile blob. The serialized bytes
 * are zeroed afterwards, even if the write fails.
 */
package app.solsalio.mobile

import org.json.JSONObject

import kotlin.text.Charsets

internal class WriteAccountProfile(
    private val account: JSONObject,
    private val controller: CommunicationsController
) {
    suspend operator fun invoke() {
        // All other account fields are dropped. A missing username makes getString throw a
        // JSONException before anything is written.
        val bytes = JSONObject().put("username", account.getString("username")).toString().toByteArray(Charsets.UTF_8)
        try {
            controller.vault.writeSystemBlob("account-profile", bytes)
        } finally {
            bytes.fill(0)
        }
    }
}
