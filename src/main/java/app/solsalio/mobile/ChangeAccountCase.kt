/*
 * Re-registers the current account under a different letter case, stores the returned username as
 * the account profile, and then updates the account name in the state. Only the username field is
 * serialized, and its bytes are zeroed after the write.
 */
package app.solsalio.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.text.Charsets

internal class ChangeAccountCase(
    private val name: String,
    private val controller: CommunicationsController
) {
    suspend operator fun invoke() {
        // Only the letter case of the current account name may change.
        require(name.matches(Regex("[A-Za-z][A-Za-z0-9_-]{2,31}")) && name.equals(controller.state.accountName, true))
        // The lookup and the write both run on the IO dispatcher. The name that is stored and
        // shown is the one the server returns, not the input, so "Kim_01" may replace "kim_01" but
        // not "kim_02".
        val account = withContext(Dispatchers.IO) { AccountProfileLookup(controller, name)() }
        val bytes = JSONObject().put("username", account.getString("username")).toString().toByteArray(Charsets.UTF_8)
        try {
            withContext(Dispatchers.IO) { AccountProfileWrite(controller, bytes)() }
        } finally {
            // The profile bytes are zeroed even if the write throws.
            bytes.fill(0)
        }
        controller.state = controller.state.copy(accountName = account.getString("username"))
    }
}
