/*
 * Returns the vault's messaging-database system secret, which may be null.
 */
package app.solsalio.mobile

internal class MessagingSecret(private val controller: CommunicationsController) {
    suspend operator fun invoke(): ByteArray? = controller.vault.systemSecret("messaging-database")
}
