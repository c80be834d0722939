/*
 * Reads pinned note IDs from the vault system blob "ui-note-pins", a UTF-8 JSON array, returning
 * an empty set when no blob exists.
 */
package app.solsalio.mobile

import java.util.UUID

import org.json.JSONArray

private suspend fun loadPins(activity: MainActivity): Set<String> {
    // Declared outside try so finally can zero the bytes even when parsing or validation throws.
    var blob: ByteArray? = null
    return try {
        blob = activity.vault.readSystemBlob("ui-note-pins")
        blob?.let {
            JSONArray(it.toString(Charsets.UTF_8)).run {
                // More than 1024 stored IDs throws IllegalArgumentException.
                require(length() <= 1024)
                List(length()) {
                    // Each string must round-trip as a canonical lowercase UUID; duplicates
                    // collapse in toSet.
                    getString(it).also { id ->
                        require(UUID.fromString(id).toString() == id)
                    }
                }.toSet()
            }
        } ?: emptySet()
    } finally {
        blob?.fill(0)
    }
}
