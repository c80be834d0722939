/*
 * Drives CommunicationsController directly through the TwoUsers rule, with no screen involved.
 * Each test takes one or two connected users, calls controller actions and then reads the
 * controller's state. Every action is followed by done() before its state is checked. Effects that
 * arrive from the other user's engine are not asserted at once but awaited with until. The tests
 * cover connecting and locking, a failed poll, direct messages, shared vault files, pinned contact
 * codes, groups, internal mail and disappearing messages.
 */
package app.solsalio.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunicationsControllerTest {
    /**
     * A fresh rule for each test. user(name) returns a device and a controller. pair() returns two
     * users who already have each other as a contact, with Alice's chat with Bob selected.
     */
    @get:Rule internal val users = TwoUsers()

    /**
     * The account name shown after connecting may differ in case from what was typed. It must
     * still match the username stored as JSON in the vault's account-profile blob and the device
     * id held by the access client.
     */
    @Test fun connectKeepsTheAccountChangesItsCaseAndLockClosesTheEngine() {
        val (device, alice) = users.user("alice")
        alice.connected("Alice")
        // Compared in lower case, because only the case of this name is fixed here; the later
        // rename test then sets its exact casing.
        assertEquals("moncompte", alice.state.accountName.orEmpty().lowercase())
        assertEquals(alice.access.deviceId(), alice.state.deviceId)
        assertEquals(alice.state.accountName, JSONObject(String(alice.vault.readSystemBlob("account-profile")!!)).getString("username"))
        assertTrue(device.bound)

        // A rename that changes only letter case is accepted. MonCompte2 adds a character, so it
        // is refused: the name stays MonCompte and an error is set.
        alice.changeAccountCase("MonCompte").also { alice.done() }
        assertEquals("MonCompte", alice.state.accountName)
        alice.changeAccountCase("MonCompte2").also { alice.done() }
        assertEquals("MonCompte", alice.state.accountName)
        assertNotNull(alice.state.error)

        // Both steps together must leave the state disconnected and the device unbound.
        alice.close()
        alice.vault.lock()
        assertFalse(alice.state.connected)
        assertFalse(device.bound)
    }

    @Test fun aFailedPollDropsTheSession() {
        val (device, alice) = users.user("alice")
        alice.connected("Alice")
        // crash() makes the engine's polling fail. The controller notices this on its own, so the
        // test waits for connected to turn false and then expects the status asking the user to
        // reconnect the device.
        device.crash()
        until("coupure") { !alice.state.connected }
        assertEquals("Connexion interrompue · reconnectez l'appareil", alice.state.status)
    }

    @Test fun twoUsersReachEachOtherThroughTheEngine() {
        // Alice's copy is marked sent at once. Bob's copy arrives later and only flags his single
        // chat unread. Opening the chat shows it as one received message (sent is false), with
        // Alice as the title.
        val (alice, bob) = users.pair()
        alice.send("Bonjour Bob").also { alice.done() }
        assertTrue(alice.state.messages.single().sent)
        until("message reçu") { bob.state.chats.single().unread }
        bob.open(0).also { bob.done() }
        assertEquals("Alice", bob.state.selected?.title)
        assertEquals(listOf("Bonjour Bob" to false), bob.state.messages.map { it.text to it.sent })
    }

    @Test fun aSharedVaultFileIsReceivedAndSavedIntoTheOtherVault() {
        val (alice, bob) = users.pair()
        // 100 000 bytes in a repeating 0 to 255 pattern, because toByte wraps. copyOf hands the
        // vault its own array, so the original can be compared at the end.
        val photo = ByteArray(100_000) { it.toByte() }
        alice.vault.saveAttachment("photo.jpg", "image/jpeg", photo.copyOf())
        // chooseAttachment fills state.sharing with the vault's files. A successful send clears
        // both sharing and error.
        alice.chooseAttachment().also { alice.done() }
        alice.sendAttachment(alice.state.sharing!!.single { it.name == "photo.jpg" }).also { alice.done() }
        assertEquals(null to null, alice.state.error to alice.state.sharing)
        until("pièce jointe annoncée") { bob.state.chats.single().unread }
        bob.open(0).also { bob.done() }
        val offered = bob.state.messages.single().attachment!!
        // The offer reaches Bob with status rcvInvitation. receiveAttachment moves it to
        // rcvComplete, and saveAttachment writes it into Bob's own vault, where the bytes must
        // equal Alice's.
        assertEquals(listOf("photo.jpg", "image/jpeg", "rcvInvitation"), listOf(offered.name, offered.mime, offered.status))
        bob.receiveAttachment(offered).also { bob.done() }
        val received = bob.state.messages.single().attachment!!
        assertEquals("rcvComplete", received.status)
        bob.saveAttachment(received).also { bob.done() }
        val saved = bob.vault.list().single { it.name == "photo.jpg" }
        assertTrue(photo.contentEquals(bob.vault.readAttachment(saved)))
    }

    @Test fun aVerifiedContactWhoseCodeChangedStopsTheNextSend() {
        val (alice, _) = users.pair()
        alice.verification().also { alice.done() }
        val code = alice.state.verification!!.code
        // A wrong 60-character code leaves the contact unverified. The code the controller itself
        // shows marks the contact both verified and pinned.
        alice.verifyPeer("1".repeat(60)).also { alice.done() }
        assertFalse(alice.state.verification!!.verified)
        alice.verifyPeer(code).also { alice.done() }
        assertTrue(alice.state.verification!!.verified && alice.state.verification!!.pinned)
        alice.dismiss()
        alice.send("Code vérifié").also { alice.done() }
        assertEquals(null, alice.state.error)
        // The pin kept in the vault no longer matches the code the engine shows.
        alice.vault.writeSystemBlob("contact-pin-" + alice.state.selected!!.ref.drop(1), "0".repeat(60).toByteArray())
        alice.send("Refusé").also { alice.done() }
        // The send is refused with this error, and the refused text never joins the message list.
        assertTrue(alice.state.error!!.startsWith("Le code de ce contact a changé"))
        assertEquals(listOf("Code vérifié"), alice.state.messages.map { it.text })
    }

    @Test fun aGroupIsCreatedAMemberAddedAndTheMemberJoins() {
        val (alice, bob) = users.pair()
        val contact = alice.state.selected!!.ref
        alice.createGroup("Famille").also { alice.done() }
        // Group chats are the ones whose ref starts with #. The new group has to be opened before
        // a member can be added to it.
        alice.open(alice.state.chats.indexOfFirst { it.ref.startsWith("#") }).also { alice.done() }
        alice.addMember(contact).also { alice.done() }
        // Bob's invitation shows up as a new # chat. He must open it and join before the group's
        // messages reach him.
        until("invitation au groupe") { bob.state.chats.any { it.ref.startsWith("#") } }
        bob.open(bob.state.chats.indexOfFirst { it.ref.startsWith("#") }).also { bob.done() }
        bob.joinGroup().also { bob.done() }
        alice.send("Bienvenue").also { alice.done() }
        until("message du groupe") { bob.state.chats.single { it.ref.startsWith("#") }.unread }
        bob.open(bob.state.chats.indexOfFirst { it.ref.startsWith("#") }).also { bob.done() }
        assertEquals(listOf("Bienvenue" to false), bob.state.messages.map { it.text to it.sent })
        // PROMOTE reports a status. After KICK, a send from Bob must fail with an error.
        alice.adminGroup("PROMOTE", contact).also { alice.done() }
        assertEquals("Membre promu administrateur", alice.state.status)
        alice.adminGroup("KICK", contact).also { alice.done() }
        bob.send("Encore là ?").also { bob.done() }
        assertNotNull(bob.state.error)
    }

    @Test fun internalMailGoesThroughTheChatAndDraftsStayInTheVault() {
        val (alice, bob) = users.pair()
        val peer = alice.state.selected!!.ref
        // A draft is a MailItem with draft=true, addressed to the selected chat's ref. Saving it
        // lists it among Alice's drafts.
        val draft = MailItem(peer = peer, subject = "Brouillon", body = "À finir", draft = true)
        alice.saveDraft(draft).also { alice.done() }
        assertEquals(listOf("Brouillon"), alice.state.mail.filter { it.draft }.map { it.subject })
        var sent = false
        // The callback runs only when the send succeeds. Afterwards Alice's mail holds a single
        // sent item and no draft.
        alice.sendMail(draft.copy(subject = "Objet", body = "Corps")) { sent = true }.also { alice.done() }
        assertTrue(sent)
        assertEquals(listOf("Objet" to true), alice.state.mail.map { it.subject to it.sent })
        // Mail travels as a chat message: Bob's chat turns unread, and reload() rebuilds his mail
        // list from it.
        until("courrier reçu") { bob.state.chats.single().unread }
        bob.reload().also { bob.done() }
        assertEquals(listOf(Triple("Objet", "Corps", false)), bob.state.mail.map { Triple(it.subject, it.body, it.sent) })
    }

    @Test fun disappearingMessagesAreOfferedToBothAndExpiryIsSet() {
        val (alice, bob) = users.pair()
        // The 3600-second timer Alice offers shows as the timer status in both chats once Bob
        // reloads.
        alice.offerDisappearing(3600).also { alice.done() }
        assertEquals("Messages éphémères : 3600 s", alice.state.selected!!.timerStatus)
        bob.reload().also { bob.done() }
        assertEquals("Messages éphémères : 3600 s", bob.state.chats.single().timerStatus)
        // expire(60) is refused with an error. 86400 is accepted locally, with a status saying the
        // peer still has to confirm it.
        alice.expire(60).also { alice.done() }
        assertNotNull(alice.state.error)
        alice.expire(86400).also { alice.done() }
        assertEquals("Expiration locale configurée · à confirmer avec le correspondant", alice.state.status)
    }
}
