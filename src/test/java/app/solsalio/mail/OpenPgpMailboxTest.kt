/*
 * Checks that a generated key pair decrypts what encryptSupport produced for its public key. It
 * also checks which addresses generate refuses.
 */
package app.solsalio.mail

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OpenPgpMailboxTest {
    @Test fun supportKeyDecryptsWhatIsEncryptedToIt() {
        val keys = OpenPgpMailbox.generate("assistance@mail.example")
        val text = "Bonjour Licence".toByteArray()
        assertArrayEquals(text, OpenPgpMailbox.decrypt(keys.secret, OpenPgpMailbox.encryptSupport(text, setOf(keys.publicArmored))))
    }

    @Test fun mailboxIdentityIsAcceptedAndOthersRefused() {
        OpenPgpMailbox.generate("alice@mailbox.example")
        listOf("alice@inbox.example", "al@mailbox.example", "Alice@mail.example").forEach {
            assertThrows(IllegalArgumentException::class.java) { OpenPgpMailbox.generate(it) }
        }
    }
}
