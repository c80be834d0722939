/*
 * Stores mail items as UTF-8 JSON blobs in the vault, loads and checks them newest first, and
 * deletes drafts; every decoded byte buffer is zeroed once parsed or written.
 */
package app.solsalio.mobile

import org.json.JSONObject
import java.util.UUID

fun VaultStore.saveMail(item: MailItem) {
  // Round-trip through the parser so an invalid item is rejected before it is written
  MailItem.parse(item.json())
  val encoded = item.json().toString().toByteArray(Charsets.UTF_8)
  try {
    writeSystemBlob(item.storageName, encoded)
  } finally {
    encoded.fill(0)
  }
}

fun VaultStore.loadMail(): List<MailItem> = uiMailRecords().map { entry ->
  val encoded = readSystemBlob(entry.name) ?: throw IllegalArgumentException("Required value was null.")
  // Rejects a blob whose parsed storageName differs from the record name it was read under.
  try { val item = MailItem.parse(JSONObject(String(encoded, Charsets.UTF_8))); require(item.storageName == entry.name); item } finally { encoded.fill(0) }
}.sortedByDescending { it.time }

fun VaultStore.removeDraft(id: String) {
  // Only canonical lowercase UUID text passes, so an uppercase id fails here.
  require(UUID.fromString(id).toString() == id)
  val entry = uiMailRecords().firstOrNull { it.name == "ui-mail-$id" } ?: return
  val encoded = readSystemBlob(entry.name) ?: throw IllegalArgumentException("Required value was null.")
  // A record that parses as a non-draft makes require throw, so it is never deleted.
  try { require(MailItem.parse(JSONObject(String(encoded, Charsets.UTF_8))).draft); delete(entry) } finally { encoded.fill(0) }
}
