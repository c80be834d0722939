/*
 * Keeps the vault's root key wrapped by a biometric-bound AES-GCM key in the Android Keystore,
 * storing the wrapped bytes in an atomic file in no-backup storage. prepare must run first: it
 * checks that the stored file and the keystore key agree and returns a cipher set to encrypt on
 * first use or decrypt afterwards. The caller gets that cipher authorised by biometrics and passes
 * it to complete, which either unwraps the stored key or makes, wraps and saves a new one.
 * protection reports the key's hardware level as text.
 */
package app.solsalio.mobile

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.AtomicFile
import app.solsalio.core.VaultFormat
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

class KeyAccess(private val context: Context) {
  private val alias = "solsalio.k2.biometric.wrap"
  private val wrapped = AtomicFile(File(context.noBackupFilesDir, "vault-k2.wrapped"))
  private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  /**
   * These bytes are fed to GCM on both wrapping and unwrapping; if they differ, the tag check
   * fails.
   */
  private val aad = "solsalio:k2:root-key".toByteArray()

  data class Request(val cipher: Cipher, val creating: Boolean)

  private fun key(): SecretKey = store.getKey(alias, null) as SecretKey

  private fun generate(strongBox: Boolean) {
    val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(true)
    if (Build.VERSION.SDK_INT >= 30) {
      // A timeout of 0 means every single cipher operation needs its own strong biometric
      // authentication.
      builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
    } else {
      @Suppress("DEPRECATION")
      builder.setUserAuthenticationValidityDurationSeconds(-1)
    }
    builder.setIsStrongBoxBacked(strongBox)
    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").apply { init(builder.build()); generateKey() }
  }

  fun prepare(): Request {
    // First use only when neither the file nor its AtomicFile backup exists, so a half-finished
    // write is not taken as first use.
    val creating = !wrapped.baseFile.exists() && !File(wrapped.baseFile.path + ".bak").exists()
    val existingVault = File(context.noBackupFilesDir, "vault-k2").listFiles()?.any { it.extension == "cmk" } == true
    // Existing .cmk files mean a vault already exists, so a new root key would not open it and
    // creation is refused.
    if (creating && existingVault) throw IllegalStateException("La cl\u00e9 du coffre manque. Aucune nouvelle cl\u00e9 ne remplacera vos donn\u00e9es.")
    if (!store.containsAlias(alias)) {
      if (!creating) throw IllegalStateException("La cl\u00e9 syst\u00e8me est indisponible. La perte de cette cl\u00e9 est d\u00e9finitive.")
      // Tries StrongBox first and falls back to an ordinary keystore key when the device has no
      // StrongBox.
      try { generate(true) } catch (_: StrongBoxUnavailableException) { generate(false) }
    }
    val key = key()
    val factory = SecretKeyFactory.getInstance("AES", "AndroidKeyStore")
    val information = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
    val hardware = if (Build.VERSION.SDK_INT >= 31) {
      information.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
        information.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
    } else {
      @Suppress("DEPRECATION")
      information.isInsideSecureHardware
    }
    if (!hardware) throw HardwareProtectionUnavailable()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // In encrypt mode the keystore picks the IV; complete reads it back through cipher.iv.
    if (creating) cipher.init(Cipher.ENCRYPT_MODE, key()) else {
      val bytes = wrapped.readFully()
      // Envelope layout: 12-byte IV, 32-byte encrypted key, 16-byte GCM tag.
      require(bytes.size == 60) { "Enveloppe de cl\u00e9 invalide." }
      // GCM tag length is 128 bits, which is the 16-byte tag in the envelope.
      cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
    }
    cipher.updateAAD(aad)
    return Request(cipher, creating)
  }

  fun complete(request: Request, cipher: Cipher): ByteArray {
    if (!request.creating) {
      val bytes = wrapped.readFully()
      // Skips the 12-byte IV and decrypts the remaining 48 bytes, which holds 32 bytes of key plus
      // the 16-byte tag.
      return cipher.doFinal(bytes, 12, bytes.size - 12).also { require(it.size == 32) }
    }
    val raw = VaultFormat.key()
    try {
      val encrypted = cipher.doFinal(raw)
      val output = wrapped.startWrite()
      try {
        // Writes the IV before the ciphertext and tag; the 60-byte check in prepare expects a
        // 32-byte key here: 12 + 32 + 16.
        output.write(cipher.iv + encrypted)
        wrapped.finishWrite(output)
      } catch (error: Exception) {
        wrapped.failWrite(output)
        throw error
      }
      return raw
    } catch (error: Exception) {
      // On any failure the new key is zeroed before rethrowing, since it was never saved.
      raw.fill(0)
      throw error
    }
  }

  /**
   * Any failure, such as a missing key, is shown as not evaluated instead of being thrown.
   */
  fun protection(): String {
    return try {
      val key = key()
      val factory = SecretKeyFactory.getInstance("AES", "AndroidKeyStore")
      val infos = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
      if (Build.VERSION.SDK_INT >= 31) {
        when (infos.securityLevel) {
          KeyProperties.SECURITY_LEVEL_STRONGBOX -> "Cl\u00e9 d'enveloppe : mat\u00e9riel StrongBox"
          KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "Cl\u00e9 d'enveloppe : environnement mat\u00e9riel s\u00e9curis\u00e9"
          else -> "Cl\u00e9 d'enveloppe : protection logicielle"
        }
      } else {
        @Suppress("DEPRECATION")
        if (infos.isInsideSecureHardware) "Cl\u00e9 d'enveloppe : protection mat\u00e9rielle" else "Cl\u00e9 d'enveloppe : protection logicielle"
      }
    } catch (error: Exception) {
      "Protection mat\u00e9rielle : non \u00e9valu\u00e9e"
    }
  }
}
