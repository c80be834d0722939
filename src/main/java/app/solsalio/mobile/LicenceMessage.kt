/*
 * One decrypted chat entry: server id, sender direction, plaintext.
 */
package app.solsalio.mobile

data class LicenceMessage(val id: Long, val mine: Boolean, val text: String)
