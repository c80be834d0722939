/*
 * One conversation's list data; quantumStatus defaults to a French unavailability message.
 */
package app.solsalio.mobile

data class Conversation(
    val ref: String, val title: String, val preview: String,
    val quantumStatus: String = "État post-quantique non disponible",
    val unread: Boolean = false, val timerStatus: String? = null
)
