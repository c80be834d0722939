/*
 * Normalises engine replies: it unwraps an optional "resp", returns its "result", converts "error"
 * into a chatCmdError object, and otherwise returns the reply unchanged.
 */
package app.solsalio.mobile

import org.json.JSONObject

object NativeReply {
  fun parse(raw: String): JSONObject {
    val value = JSONObject(raw)
    val unwrapped = value.optJSONObject("resp") ?: value
    unwrapped.optJSONObject("result")?.let { return it }
    unwrapped.optJSONObject("error")?.let {
      return JSONObject().put("type", "chatCmdError").put("chatError", it)
    }
    return unwrapped
  }
}
