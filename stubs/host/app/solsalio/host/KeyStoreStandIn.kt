// A stand-in for Android's hardware keystore (the "AndroidKeyStore" JCA provider over the device's
// trusted environment), a device that Robolectric lacks ("AndroidKeyStore not found"). It makes
// ordinary JCA keys (AES from random bytes, EC from the JDK), keeps them in memory under their
// alias for the life of the JVM, hands out handles with no exportable encoding, reports them as
// TEE keys without StrongBox, and runs AES/GCM and SHA256withECDSA with them through the JDK.
package app.solsalio.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.interfaces.ECKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

object KeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Held(val key: Key, val certificate: Certificate?, val info: KeyInfo, val created: Date = Date())

    /**
     * Keys live only in this map for the life of the JVM, and every Store reads the same map; the
     * real Android keystore keeps them on the device across process restarts.
     */
    private val entries = Collections.synchronizedMap(LinkedHashMap<String, Held>())

    /** Puts the provider first, replacing one installed earlier (e.g. by another Robolectric sandbox). */
    fun install() {
        Security.removeProvider(NAME)
        Security.insertProviderAt(StandInProvider(), 1)
    }

    /** A keystore key: the material stays inside, as in secure hardware. */
    class SecretHandle internal constructor(val alias: String, internal val inner: SecretKey) : SecretKey {
        override fun getAlgorithm(): String = inner.algorithm
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    class PrivateHandle internal constructor(val alias: String, internal val inner: PrivateKey) : PrivateKey {
        override fun getAlgorithm(): String = inner.algorithm
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** Carries the public key of an EC entry, as the keystore's self-signed certificate does. */
    private class PublicCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        /**
         * The real keystore gives each generated key pair a self-signed X.509 certificate that can
         * be encoded and verified; this one only carries the public key, and encoding or verifying
         * it throws.
         */
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("Pas d'encodage dans le keystore de remplacement.")
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "PublicCertificate($key)"
        override fun equals(other: Any?) = this === other
        override fun hashCode() = System.identityHashCode(this)
    }

    /** The JDK's own implementation of a service, never this provider's. */
    private fun host(type: String, algorithm: String): Provider =
        Security.getProviders("$type.$algorithm").first { it.name != NAME }

    /** The key still stored under its alias; a deleted or replaced key can no longer be used. */
    private fun live(key: Key?): Key = when (key) {
        is SecretHandle -> key.inner.takeIf { entries[key.alias]?.key === key }
        is PrivateHandle -> key.inner.takeIf { entries[key.alias]?.key === key }
        else -> null
    } ?: throw InvalidKeyException("Clé absente du keystore.")

    /**
     * Every key is described as generated inside secure hardware at the trusted-environment level,
     * whatever the spec asked; the real keystore reports the level the key actually got on that
     * device.
     */
    private fun info(spec: KeyGenParameterSpec, size: Int) = KeyInfo(
        spec.keystoreAlias, true, KeyProperties.ORIGIN_GENERATED, size, null, null, null, spec.purposes,
        spec.encryptionPaddings, spec.signaturePaddings, if (spec.isDigestsSpecified) spec.digests else emptyArray(), spec.blockModes,
        spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
        spec.userAuthenticationType, spec.isUserAuthenticationRequired, spec.isUserAuthenticationValidWhileOnBody,
        spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment,
        spec.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1,
    )

    private fun spec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec attendu.")

    private fun checkStrongBox(spec: KeyGenParameterSpec) {
        // The stand-in device has a trusted environment but no StrongBox chip.
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("StrongBox absent.")
    }

    private fun keyInfo(key: Key?, type: Class<*>?): KeySpec {
        live(key)
        if (type != KeyInfo::class.java) throw InvalidKeySpecException("Seul KeyInfo est disponible.")
        return entries[(key as? SecretHandle)?.alias ?: (key as PrivateHandle).alias]!!.info
    }

    class StandInProvider : Provider(NAME, "1.0", "Stand-in for the Android hardware keystore") {
        init {
            service("KeyStore", NAME) { Store() }
            service("KeyGenerator", "AES") { AesGenerator() }
            service("KeyPairGenerator", "EC") { EcGenerator() }
            service("SecretKeyFactory", "AES") { SecretFactory() }
            service("KeyFactory", "EC") { PrivateFactory() }
            // Only keystore handles select these two; every other key goes on to the JDK's providers.
            service("Cipher", "AES/GCM/NoPadding", SecretHandle::class.java) { GcmCipher() }
            service("Signature", "SHA256withECDSA", PrivateHandle::class.java) { EcSigner() }
        }

        private inline fun <reified T : Any> service(type: String, algorithm: String, keys: Class<*>? = null, noinline make: () -> T) {
            val attributes = keys?.let { mapOf("SupportedKeyClasses" to it.name) }
            putService(object : Service(this, type, algorithm, T::class.java.name, null, attributes) {
                override fun newInstance(constructorParameter: Any?): Any = make()
            })
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * Both arguments are ignored here, while Android's keystore throws
         * IllegalArgumentException for a non-null stream or password.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        /**
         * Android's keystore can import a key through setKeyEntry or setEntry and can hold trusted
         * certificate entries; this one refuses both and only holds keys made by its own
         * generators.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(synchronized(entries) { entries.keys.toList() })
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            synchronized(entries) { entries.entries.firstOrNull { it.value.certificate === cert }?.key }
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec attendu.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec attendu.")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            checkStrongBox(spec)
            val size = if (spec.keySize > 0) spec.keySize else 128
            val bytes = ByteArray(size / 8).also { SecureRandom().nextBytes(it) }
            val handle = SecretHandle(spec.keystoreAlias, SecretKeySpec(bytes, "AES").also { bytes.fill(0) })
            entries[spec.keystoreAlias] = Held(handle, null, info(spec, size))
            return handle
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec attendu.")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            checkStrongBox(spec)
            val pair = KeyPairGenerator.getInstance("EC", host("KeyPairGenerator", "EC")).apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val handle = PrivateHandle(spec.keystoreAlias, pair.private)
            val size = (pair.private as ECKey).params.order.bitLength()
            entries[spec.keystoreAlias] = Held(handle, PublicCertificate(pair.public), info(spec, size))
            return KeyPair(pair.public, handle)
        }
    }

    class SecretFactory : SecretKeyFactorySpi() {
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw InvalidKeySpecException("Import non disponible.")
        override fun engineGetKeySpec(key: SecretKey?, keySpec: Class<*>?): KeySpec = keyInfo(key, keySpec)
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw InvalidKeyException("Import non disponible.")
    }

    class PrivateFactory : KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException("Import non disponible.")
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException("Import non disponible.")
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T = keyInfo(key, keySpec) as T
        override fun engineTranslateKey(key: Key?): Key = throw InvalidKeyException("Import non disponible.")
    }

    /** AES/GCM with a keystore key; in encrypt mode the JDK picks the random IV, as the keystore does. */
    class GcmCipher : CipherSpi() {
        private val cipher = Cipher.getInstance("AES/GCM/NoPadding", host("Cipher", "AES"))
        override fun engineSetMode(mode: String?) = throw UnsupportedOperationException()
        override fun engineSetPadding(padding: String?) = throw UnsupportedOperationException()
        override fun engineGetBlockSize() = cipher.blockSize
        override fun engineGetOutputSize(inputLen: Int) = cipher.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = cipher.iv
        override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
        /**
         * Only checks that the key is still stored under its alias. Neither this cipher nor
         * EcSigner enforces the purposes, block modes or user-authentication rules recorded from
         * the spec. The real keystore does enforce them, for instance by refusing a key that needs
         * user authentication until the user has authenticated.
         */
        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) = cipher.init(opmode, live(key), random)
        /**
         * A caller-supplied IV is passed to the JDK and accepted for encryption, whereas the real
         * keystore refuses it unless the key was generated with randomized encryption turned off.
         */
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            cipher.init(opmode, live(key), params, random)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            cipher.init(opmode, live(key), params, random)
        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = cipher.updateAAD(src, offset, len)
        override fun engineUpdate(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray? = cipher.update(input, inputOffset, inputLen)
        override fun engineUpdate(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray?, outputOffset: Int) =
            cipher.update(input, inputOffset, inputLen, output, outputOffset)
        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray =
            if (input == null) cipher.doFinal() else cipher.doFinal(input, inputOffset, inputLen)
        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray?, outputOffset: Int) =
            cipher.doFinal(input, inputOffset, inputLen, output, outputOffset)
    }

    class EcSigner : SignatureSpi() {
        private val signature = Signature.getInstance("SHA256withECDSA", host("Signature", "SHA256withECDSA"))
        override fun engineInitSign(privateKey: PrivateKey?) = signature.initSign(live(privateKey) as PrivateKey)
        override fun engineInitVerify(publicKey: PublicKey?) = throw InvalidKeyException("Vérifiez avec la clé publique ordinaire.")
        override fun engineUpdate(b: Byte) = signature.update(b)
        override fun engineUpdate(b: ByteArray?, off: Int, len: Int) = signature.update(b, off, len)
        override fun engineSign(): ByteArray = signature.sign()
        override fun engineVerify(sigBytes: ByteArray?): Boolean = throw UnsupportedOperationException()
        @Deprecated("Deprecated in Java")
        override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("Deprecated in Java")
        override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
    }
}
