/*
 * Creates RSA OpenPGP identities, encrypts short support messages to one or two armored public
 * keys, and decrypts messages with a binary secret key ring. generate returns the secret ring as
 * raw bytes and the public ring as ASCII armor, so its output feeds decrypt and encryptSupport
 * respectively. All cryptographic builders share one BouncyCastle provider instance held by the
 * object. Decryption insists on an integrity packet and verifies it only after the whole plaintext
 * has been read, under fixed size caps.
 */
package app.solsalio.mail

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Date
import kotlin.io.use
import kotlin.sequences.asSequence
import kotlin.text.Charsets
import kotlin.text.Regex
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator

object OpenPgpMailbox {
    /**
     * The provider is handed explicitly to every JCA/JCE builder below rather than looked up by
     * name.
     */
    private val provider = BouncyCastleProvider()

    /**
     * As with any array property of a data class, equals and hashCode compare secret by reference,
     * not by content.
     */
    data class Keys(val secret: ByteArray, val publicArmored: String)

    fun generate(identity: String): Keys {
        // The local part is 3 to 32 characters, lowercase letters, digits, '.', '_' or '-', and
        // must start with a letter or digit; the domain is the support one (mail.example, LicenceChat)
        // or the external mailbox one (mailbox.example, ExternalMailController).
        require(identity.matches(Regex("[a-z0-9][a-z0-9._-]{2,31}@(mail|mailbox)\\.example")))
        val pair = KeyPairGenerator.getInstance("RSA", provider).apply {
            initialize(3072, SecureRandom())
        }.generateKeyPair()
        // RSA_GENERAL makes the single primary key usable both for signing and as an encryption
        // key, which the isEncryptionKey lookup in encryptSupport relies on.
        val keyPair = JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, pair, Date())
        val digest = JcaPGPDigestCalculatorProviderBuilder().setProvider(provider).build()
        val subpackets = PGPSignatureSubpacketGenerator().apply {
            // One key carries all four usage flags because no subkey is generated.
            setKeyFlags(false, KeyFlags.SIGN_DATA or KeyFlags.CERTIFY_OTHER or KeyFlags.ENCRYPT_COMMS or KeyFlags.ENCRYPT_STORAGE)
            setPreferredSymmetricAlgorithms(false, intArrayOf(SymmetricKeyAlgorithmTags.AES_256))
            setPreferredHashAlgorithms(false, intArrayOf(HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA512))
        }.generate()
        val signer = JcaPGPContentSignerBuilder(keyPair.publicKey.algorithm, HashAlgorithmTags.SHA256).setProvider(provider)
        // The trailing null is the secret key encryptor, so the secret ring is stored without a
        // passphrase.
        val ring = PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION, keyPair, identity, digest.get(HashAlgorithmTags.SHA1), subpackets, null, signer, null
        )
        // The armored stream must be closed by use before the buffer is read, or the armor trailer
        // would be missing.
        val public = ByteArrayOutputStream().also { output -> ArmoredOutputStream(output).use { ring.generatePublicKeyRing().encode(it) } }
        return Keys(ring.generateSecretKeyRing().encoded, public.toString(Charsets.US_ASCII.name()))
    }

    /**
     * Each element of recipients is an armored public key ring, not an address; identical strings
     * collapse in the set.
     */
    fun encryptSupport(text: ByteArray, recipients: Set<String>): ByteArray {
        // Plaintext is limited to 1..2500 bytes and recipients to one or two keys.
        require(text.size in 1..2500)
        require(recipients.size in 1..2)
        val dataEncryptor = JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
            .setSecureRandom(SecureRandom()).setProvider(provider)
        val encrypted = PGPEncryptedDataGenerator(dataEncryptor)
        recipients.forEach { armoredPublic ->
            val ring = PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(ByteArrayInputStream(armoredPublic.toByteArray())), JcaKeyFingerprintCalculator())
            // Takes the first encryption-capable key across all rings in the armor; if there is
            // none, first throws NoSuchElementException.
            val key = ring.keyRings.asSequence().flatMap { it.publicKeys.asSequence() }.first { it.isEncryptionKey }
            encrypted.addMethod(JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(provider))
        }
        val output = ByteArrayOutputStream()
        // The nested use blocks close the literal writer before the encryptor, so the integrity
        // packet is written after all data; the literal packet has an empty name and epoch time,
        // and the output is binary, not armored.
        encrypted.open(output, ByteArray(4096)).use { encryptedOutput ->
            PGPLiteralDataGenerator().open(encryptedOutput, PGPLiteralData.BINARY, "", text.size.toLong(), Date(0)).use { it.write(text) }
        }
        return output.toByteArray()
    }

    fun decrypt(secretBytes: ByteArray, ciphertext: ByteArray): ByteArray {
        // Caps inputs at 64 KiB of secret ring and 8 MiB of ciphertext before any parsing.
        require(secretBytes.size <= 64 * 1024)
        require(ciphertext.size <= 8 * 1024 * 1024)
        val collection = PGPSecretKeyRingCollection(
            PGPUtil.getDecoderStream(ByteArrayInputStream(secretBytes)), JcaKeyFingerprintCalculator()
        )
        val factory = JcaPGPObjectFactory(PGPUtil.getDecoderStream(ByteArrayInputStream(ciphertext)))
        // If the first object is not an encrypted data list, for instance a marker packet, the
        // second object is tried once.
        val list = (factory.nextObject() as? PGPEncryptedDataList) ?: factory.nextObject() as? PGPEncryptedDataList
            ?: throw IllegalStateException("Courriel OpenPGP invalide.")
        var encrypted: PGPPublicKeyEncryptedData? = null
        var privateKey: PGPPrivateKey? = null
        // The first public-key packet whose key ID exists in the secret collection wins; the
        // others are ignored.
        for (item in list.encryptedDataObjects) {
            val candidate = item as? PGPPublicKeyEncryptedData ?: continue
            val secret = collection.getSecretKey(candidate.keyID) ?: continue
            encrypted = candidate
            // The null decryptor works because generate stores the secret ring without a
            // passphrase.
            privateKey = secret.extractPrivateKey(null)
            break
        }
        val matched = checkNotNull(encrypted) { "Ce courriel ne correspond pas à cette clé." }
        // Packets without a modification detection code are rejected before any decryption.
        require(matched.isIntegrityProtected) { "Courriel sans protection d'intégrité refusé." }
        val clear = matched.getDataStream(
            JcePublicKeyDataDecryptorFactoryBuilder().setProvider(provider).build(requireNotNull(privateKey))
        )
        var next = JcaPGPObjectFactory(clear).nextObject()
        // Only one level of compression is unwrapped.
        if (next is PGPCompressedData) next = JcaPGPObjectFactory(next.dataStream).nextObject()
        val literal = next as? PGPLiteralData ?: throw IllegalStateException("Contenu OpenPGP non pris en charge.")
        val result = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        try {
            literal.inputStream.use { source ->
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    // Plaintext is capped at 6 MiB; with 6 MiB minus 100 bytes already held, an
                    // 8192-byte read fails here.
                    require(result.size() + read <= 6 * 1024 * 1024)
                    result.write(buffer, 0, read)
                }
            }
            // The integrity check can only succeed once the stream has been read to its end, so
            // nothing is returned before it passes.
            check(matched.verify()) { "Le courriel a été modifié." }
            return result.toByteArray()
        } finally {
            // Wipe the plaintext left in the read buffer
            buffer.fill(0)
        }
    }
}
