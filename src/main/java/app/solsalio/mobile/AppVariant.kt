/*
 * Holds variant-specific hooks: a check that rejects device keys not held in secure hardware, plus
 * hooks that here return an empty string, Unit or false.
 */
package app.solsalio.mobile

import android.content.Context
import android.os.Build
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties

object AppVariant {
    const val laboratory = false

    fun verifyDeviceKey(info: KeyInfo) {
        // From API 31 the key's securityLevel must be a trusted environment or StrongBox; older
        // releases only offer the deprecated isInsideSecureHardware flag.
        val protected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val level = info.securityLevel
            level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || level == KeyProperties.SECURITY_LEVEL_STRONGBOX
        } else {
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        }
        // check throws IllegalStateException with this message when the key is software-backed.
        check(protected) { "Une clé matérielle est requise pour activer cet appareil." }
    }

    fun name(context: Context) = ""
    fun activation(context: Context) = ""
    suspend fun connected(context: Context?, client: MessagingClient?) = Unit
    fun activationSucceeded(context: Context) = Unit
    fun shouldConnect(context: Context): Boolean = false
    fun verifyEnvironment(context: Context) = Unit
}
