/*
 * Immutable record of an item's id, name, MIME type, size, kind and creation time.
 */
package app.solsalio.core

data class Entry(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val kind: String,
    val createdAt: Long,
)
