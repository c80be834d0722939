package app.solsalio.mobile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The external mailbox panel as the Mail tab opens it, against the backend stand-in's mail gateway.
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class ExternalMailTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withComposeActivity(compose)
    @get:Rule internal val users = TwoUsers()

    /**
     * Matches by substring, since status lines may carry more text than the expected phrase.
     */
    private fun shows(text: String) = until(text) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun activatedMailboxListsReadsSavesAnAttachmentAndSendsAfterConsent() {
        val mail = users.user("alice").second.externalMail
        val vault = mail.vault
        compose.setContent { ExternalMailPanel(mail) }
        // With no mailbox yet, the first refresh makes the panel ask for an address.
        mail.refresh()
        shows("Choisissez votre adresse externe")

        field("Nom de la boîte").performTextInput("alice")
        click("Créer la boîte chiffrée")
        shows("Boîte externe activée : alice@mailbox.example")
        // Creating the box stores JSON under external-mailbox holding the alias, a non-empty
        // secret and a public key in PGP armour.
        val key = JSONObject(String(vault.readSystemBlob("external-mailbox")!!))
        assertEquals("alice", key.getString("alias"))
        assertTrue(key.getString("secret").isNotEmpty() && "PGP PUBLIC KEY" in key.getString("public"))

        // 20 000 bytes of a varying pattern, compared byte for byte once saved.
        val pdf = ByteArray(20_000) { (it * 7).toByte() }
        TwoUsers.backend.deliver("alice@mailbox.example", "ami@exemple.fr", "Facture", "Voici la facture.",
            listOf(Triple("facture.pdf", "application/pdf", pdf.copyOf())))
        click("Actualiser les courriels")
        shows("Ouvrir le message 1")
        until("en-têtes") { !mail.busy }
        // headers maps each listed message to its subject and sender, and it is complete once busy
        // turns false.
        assertEquals(mapOf(mail.messages.single() to ("Facture" to "ami@exemple.fr")), mail.headers)
        click("Ouvrir le message 1")
        shows("Voici la facture.")
        compose.onNodeWithText("De : ami@exemple.fr").assertExists()

        click("Chiffrer dans le coffre : facture.pdf")
        shows("Pièce jointe ajoutée au coffre chiffré")
        val saved = vault.list().single { it.name == "facture.pdf" }
        assertEquals("application/pdf", saved.mime)
        assertTrue(pdf.contentEquals(vault.readAttachment(saved)))

        click("Retour à la liste")
        field("Adresse du destinataire").performTextInput("ami@exemple.fr")
        field("Sujet").performTextInput("Re: Facture")
        field("Message").performTextInput("Bien reçue, merci.")
        val send: SemanticsMatcher = hasText("Envoyer par SMTP ordinaire")
        // Sending stays disabled until the plain SMTP consent toggle is checked. The queued
        // message then carries externalAcknowledged=true.
        compose.onNode(send).assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNode(send).performClick()
        shows("Courriel accepté par la passerelle SMTP")
        val queued = TwoUsers.backend.outbox.single()
        assertEquals(listOf("ami@exemple.fr", "alice@mailbox.example", "Re: Facture", "Bien reçue, merci.", "true"),
            listOf("to", "from", "subject", "body", "externalAcknowledged").map { queued.get(it).toString() })
        assertEquals(null, mail.error)
    }
}
