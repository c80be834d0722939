package app.solsalio.mobile

import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Signature checks against the keys of SubscriptionTrust and the device keys of AccessClient:
 * X.509 EC P-256 public keys and ECDSA SHA-256 signatures, both in URL-safe Base64 as
 * AccessClient.publicKey() and AccessClient.sign() give them.
 */
object AnnualProof {
    /**
     * A code is a JSON payload and its signature by SubscriptionTrust.LICENSE, each in URL-safe
     * Base64, joined by a dot. Returns the month a renewal code is for, or the owner of an
     * activation code; with [deviceId], a code made for another device is refused.
     */
    fun checkCode(code: String, deviceId: String? = null): String = try {
        val (payload, signature) = code.split('.').also { require(it.size == 2) }
        val text = String(decode(payload), Charsets.UTF_8)
        verify(SubscriptionTrust.LICENSE, "solsalio-annual-code-v1\n$text", signature)
        val fields = JSONObject(text)
        require(deviceId == null || fields.optString("device").let { it.isEmpty() || it == deviceId })
        fields.optString("month").ifEmpty { fields.getString("owner") }
    } catch (_: Exception) {
        throw IllegalArgumentException("Code incomplet ou signature invalide.")
    }

    /**
     * Throws unless [signature] is [publicKey]'s signature of [message].
     */
    fun verify(publicKey: String, message: String, signature: String) {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(publicKey)))
        val valid = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(message.toByteArray())
            verify(decode(signature))
        }
        require(valid) { "Signature invalide." }
    }

    /**
     * SHA-256 of the text as 64 lowercase hex characters.
     */
    fun hash(text: String) = hex(text.toByteArray())

    /**
     * SHA-256 of the bytes as 64 lowercase hex characters, so the hex of a decoded device key is
     * the id AccessClient.deviceId() gives for it.
     */
    fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    fun decode(base64: String): ByteArray = Base64.decode(base64, Base64.URL_SAFE)
}
