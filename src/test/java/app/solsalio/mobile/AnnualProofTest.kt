/*
 * Tests AnnualProof with a fresh P-256 key pair: a signature verifies against its message and
 * fails on another. Hex of the decoded device key equals the device id. Codes not signed by the
 * expected key are refused.
 */
package app.solsalio.mobile

import app.solsalio.host.KeyStoreStandIn
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AnnualProofTest {
    /**
     * URL-safe base64 without padding encodes both the public key and the signatures.
     */
    private val base64 = Base64.getUrlEncoder().withoutPadding()
    private val pair: KeyPair = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private fun sign(message: String) = Signature.getInstance("SHA256withECDSA", BouncyCastleProvider())
        .run { initSign(pair.private); update(message.toByteArray()); base64.encodeToString(sign()) }

    @Test fun verifyAcceptsTheKeysSignatureAndRefusesAChangedMessage() {
        val key = base64.encodeToString(pair.public.encoded)
        // verify returns quietly on a match. Changing bonjour to bonsoir must throw
        // IllegalArgumentException.
        AnnualProof.verify(key, "solsalio-test\nbonjour", sign("solsalio-test\nbonjour"))
        assertThrows(IllegalArgumentException::class.java) { AnnualProof.verify(key, "solsalio-test\nbonsoir", sign("solsalio-test\nbonjour")) }
    }

    @Test fun hexOfTheDecodedDeviceKeyIsTheDeviceId() {
        KeyStoreStandIn.install()
        val client = AccessClient({ true }, "annual-proof-test")
        assertEquals(client.deviceId(), AnnualProof.hex(AnnualProof.decode(client.publicKey())))
    }

    @Test fun codesNotSignedByLicenceAreRefused() {
        val payload = """{"month":"2027-01"}"""
        // The cases are an empty code, a code with no dot, and a well-formed payload.signature
        // pair signed by this test's own key. All three get the same message.
        listOf("", "abc", "${base64.encodeToString(payload.toByteArray())}.${sign("solsalio-annual-code-v1\n$payload")}").forEach { code ->
            val refused = assertThrows(IllegalArgumentException::class.java) { AnnualProof.checkCode(code) }
            assertEquals("Code incomplet ou signature invalide.", refused.message)
        }
    }
}
