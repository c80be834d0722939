/*
 * Seals a 32-byte root with AES-GCM under a fresh, per-instance Android Keystore key. create()
 * wipes leftover prefixed keys once per process and generates a key, trying StrongBox first. It
 * rejects the key unless the keystore reports hardware backing and no exportable encoding. seal
 * and open share the alias, the key and the AAD, and work only until close deletes the key, after
 * which earlier blobs can no longer be opened.
 */
package app.solsalio.mobile

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import app.solsalio.core.RootProtector
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/** Scelle la racine K2 en mémoire avec une clé Android Keystore non exportable. */
class SessionProtector private constructor(
    private val alias: String,
    val protection: String,
) : RootProtector {
    /**
     * The GCM tag covers this alias-bound label, so open fails whenever the AAD differs from the
     * one used by seal.
     */
    private val aad = "solsalio:k2:memory-root:$alias".toByteArray(Charsets.UTF_8)
    private var closed = false

    @Synchronized
    override fun seal(plain: ByteArray): ByteArray {
        check(!closed)
        require(plain.size == 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(alias))
        cipher.updateAAD(aad)
        // The result is the provider-chosen 12-byte IV, then 32 ciphertext bytes, then the 16-byte
        // tag: 60 bytes in all.
        return cipher.iv + cipher.doFinal(plain)
    }

    @Synchronized
    override fun open(sealed: ByteArray): ByteArray {
        check(!closed)
        // Only seal's exact 60-byte layout passes; a wrong key, a wrong AAD or any altered byte
        // makes doFinal throw.
        require(sealed.size == 12 + 32 + 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(alias), GCMParameterSpec(128, sealed.copyOfRange(0, 12)))
        cipher.updateAAD(aad)
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            // Deletion errors are ignored; closed is already true, so later seal or open calls
            // fail the check.
            runCatching { store().deleteEntry(alias) }
        }
    }

    companion object {
        private const val PREFIX = "solsalio.k2.memory."
        /**
         * The flag is per process, so stale keys are wiped only on the first successful call.
         */
        private var cleaned = false

        private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        private fun key(alias: String): SecretKey = store().getKey(alias, null) as SecretKey

        @Synchronized
        fun cleanStaleOnce() {
            if (cleaned) return
            val store = store()
            // Deletes every alias under PREFIX; cleaned is set only afterwards, so a throw here
            // causes a retry on the next call.
            Collections.list(store.aliases())
                .filter { it.startsWith(PREFIX) }
                .forEach(store::deleteEntry)
            cleaned = true
        }

        private fun generate(alias: String, strongBox: Boolean) {
            var spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
            @Suppress("DEPRECATION")
            run { spec = spec.setIsStrongBoxBacked(strongBox) }
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(spec.build()) }.generateKey()
        }

        fun create(): SessionProtector {
            val alias = PREFIX + UUID.randomUUID()
            try {
                cleanStaleOnce()
                try {
                    generate(alias, strongBox = true)
                } catch (_: StrongBoxUnavailableException) {
                    generate(alias, strongBox = false)
                }
                val secretKey = key(alias)
                val info = SecretKeyFactory.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore",
                ).getKeySpec(secretKey, KeyInfo::class.java) as KeyInfo
                // On API 31 and later, a TEE key is labelled "TEE"; a software-level key throws
                // and is then deleted below.
                val label = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    when (info.securityLevel) {
                        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
                        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TEE"
                        else -> throw HardwareProtectionUnavailable()
                    }
                } else if (info.isInsideSecureHardware) "matériel sécurisé"
                else throw HardwareProtectionUnavailable()
                // A non-null encoding means raw key bytes are readable, so creation aborts.
                if (secretKey.encoded != null) error("La clé de session doit être non exportable.")
                return SessionProtector(alias, label)
            } catch (error: Exception) {
                // Any failure removes the partly made key and is rethrown as
                // HardwareProtectionUnavailable, wrapping the cause unless it already is one.
                runCatching { store().deleteEntry(alias) }
                throw if (error is HardwareProtectionUnavailable) error
                    else HardwareProtectionUnavailable(error)
            }
        }
    }
}
