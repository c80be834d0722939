/*
 * Stores the given bytes as the vault's account-profile system blob, through the controller.
 */
package app.solsalio.mobile

internal class AccountProfileWrite(
    private val controller: CommunicationsController,
    private val bytes: ByteArray
) {
    suspend operator fun invoke() = controller.vault.writeSystemBlob("account-profile", bytes)
}
