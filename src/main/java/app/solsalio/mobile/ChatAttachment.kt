/*
 * Describes one chat attachment by id, size, file name, MIME type and status text.
 */
package app.solsalio.mobile

data class ChatAttachment(
    val id: Long,
    val size: Long,
    val name: String,
    val mime: String,
    val status: String,
)
