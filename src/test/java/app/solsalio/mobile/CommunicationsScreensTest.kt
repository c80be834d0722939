/*
 * Renders real CommunicationsPanel screens for one or two users side by side and drives them only
 * through Compose semantics, as a user would. Each panel sits in a Box tagged with its index.
 * on(side, …) limits a matcher to one user's panel, and inDialog limits it to an open dialog.
 * shows and until wait for effects coming from the other user's engine. The wide screen qualifier
 * leaves room for both panels at once.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Two users' real screens side by side, each on its own engine and vault.
@Config(qualifiers = "w900dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class CommunicationsScreensTest {
    private val compose = createComposeRule()
    /**
     * withComposeActivity wraps the compose rule so the activity is registered before the rule
     * launches it; the users rule is separate.
     */
    @get:Rule val rules = withComposeActivity(compose)
    @get:Rule internal val users = TwoUsers()

    /**
     * Each pair gives a controller and whether its panel shows mail. weight(1f) splits the row
     * evenly, and the index becomes the test tag that on() matches.
     */
    private fun show(vararg screens: Pair<CommunicationsController, Boolean>) = compose.setContent {
        Row { screens.forEachIndexed { side, (controller, mail) ->
            Box(Modifier.weight(1f).testTag("$side")) { CommunicationsPanel(controller, mail = mail, onCall = {}) }
        } }
    }
    /**
     * Both panels show many of the same labels, so a match is kept only under the Box tagged with
     * this side.
     */
    private fun on(side: Int, matcher: SemanticsMatcher) = compose.onNode(matcher and hasAnyAncestor(hasTestTag("$side")))
    private fun inDialog(matcher: SemanticsMatcher) = compose.onNode(matcher and hasAnyAncestor(isDialog()))
    /**
     * Waits for at least one match anywhere on screen. Callers add the side tag to the matcher
     * when only one panel counts.
     */
    private fun shows(what: String, matcher: SemanticsMatcher) =
        until(what) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test fun anInvitationFromThePlusMenuIsPastedAndATextReachesTheOtherOpenChat() {
        // Two freshly connected users with no contact yet; second drops the device from each pair.
        val alice = users.user("alice").second.connected("Alice")
        val bob = users.user("bob").second.connected("Bob")
        show(alice to false, bob to false)
        on(0, hasText("Contact")).performClick()
        compose.onNodeWithText("Inviter un correspondant").performClick()
        // The menu entry and the dialog's button share the same label, so inDialog picks the
        // button.
        inDialog(hasText("Inviter un correspondant")).performClick()
        val link = hasText("simplex:/invitation", substring = true)
        shows("invitation", link)
        // The link is read out of its text node so it can be typed into Bob's panel.
        val invitation = compose.onNode(link).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        inDialog(hasText("Fermer")).performClick()

        on(1, hasText("Contact")).performClick()
        compose.onNodeWithText("Accepter une invitation").performClick()
        // The accept dialog's only text field takes the link. After that, each panel must list the
        // other user as a contact.
        inDialog(hasSetTextAction()).performTextInput(invitation)
        inDialog(hasText("COMPOSER")).performClick()
        shows("contacts", hasText("Bob") and hasAnyAncestor(hasTestTag("0")))
        shows("contacts", hasText("Alice") and hasAnyAncestor(hasTestTag("1")))

        on(1, hasText("Alice")).performClick()
        on(0, hasText("Bob")).performClick()
        // Both chats count as open once this header appears twice, once in each panel.
        until("discussions ouvertes") { compose.onAllNodes(hasText("Discussion chiffrée")).fetchSemanticsNodes().size == 2 }
        on(0, hasSetTextAction()).performTextInput("Bonjour Bob")
        on(0, hasContentDescription("Envoyer chiffré")).performClick()
        shows("message reçu", hasText("Bonjour Bob") and hasAnyAncestor(hasTestTag("1")))
    }

    @Test fun aDraftIsSavedReopenedAndDiscardedAndMailArrivesInTheChatAsCourrierInterne() {
        val (alice, bob) = users.pair()
        // Only Alice's panel shows mail. Bob's chat with Alice is opened so that incoming mail
        // appears in it.
        show(alice to true, bob to false)
        on(1, hasText("Alice")).performClick()
        // Fills the composer: the recipient is picked from a dialog listing Bob, then subject and
        // body are typed into their labelled fields.
        fun write(subject: String, body: String) {
            on(0, hasText("Rédiger")).performClick()
            on(0, hasText("Votre correspondant")).performClick()
            inDialog(hasText("Bob")).performClick()
            on(0, hasSetTextAction() and hasText("Sujet")).performTextInput(subject)
            on(0, hasSetTextAction() and hasText("Votre courrier")).performTextInput(body)
        }
        write("Brouillon", "À finir")
        on(0, hasText("Enregistrer le brouillon")).performClick()
        // A saved draft is listed as subject · recipient, and reopening it must bring its body
        // back.
        shows("brouillon listé", hasText("Brouillon · Bob"))
        on(0, hasText("Brouillon · Bob")).performClick()
        on(0, hasText("À finir")).assertExists()
        on(0, hasContentDescription("Fermer la rédaction")).performClick()
        on(0, hasContentDescription("Actions du brouillon")).performClick()
        compose.onNodeWithText("Supprimer le brouillon").performClick()
        // Deleting through the draft's action menu removes the row from the list.
        until("brouillon supprimé") { compose.onAllNodes(hasText("Brouillon · Bob")).fetchSemanticsNodes().isEmpty() }

        write("Objet", "Corps")
        on(0, hasText("Envoyer")).performClick()
        shows("courrier envoyé", hasText("Objet") and hasText("Bob") and hasAnyAncestor(hasTestTag("0")))
        // Mail sent from the mail view reaches Bob's open chat labelled as internal mail, with its
        // body.
        shows("courrier reçu", hasText("Courrier interne") and hasAnyAncestor(hasTestTag("1")))
        on(1, hasText("Corps")).assertExists()
    }

    @Test fun theGroupsChipAndTheSearchBoxNarrowTheChatListToTheMatchingGroup() {
        val (alice, _) = users.pair()
        alice.createGroup("Famille").also { alice.done() }
        // back() leaves the new group so that the panel starts on the chat list.
        alice.back()
        show(alice to false)
        shows("deux discussions", hasText("Famille"))
        on(0, hasText("Bob")).assertExists()
        on(0, hasText("Groupes")).performClick()
        // The Groupes chip hides the contact chat and Tout brings it back. The lower-case query
        // fam still keeps Famille and hides Bob.
        until("Bob filtré") { compose.onAllNodes(hasText("Bob")).fetchSemanticsNodes().isEmpty() }
        on(0, hasText("Tout")).performClick()
        shows("Bob revenu", hasText("Bob"))
        on(0, hasSetTextAction()).performTextInput("fam")
        until("Bob masqué") { compose.onAllNodes(hasText("Bob")).fetchSemanticsNodes().isEmpty() }
        on(0, hasText("Famille")).assertExists()
    }

    @Test fun theWipeRequestPreparedFromTheDetailsReachesTheOtherOpenChatAsSuch() {
        val (alice, bob) = users.pair()
        // Bob's chat is opened beforehand so the request lands in a visible chat.
        bob.open(0).also { bob.done() }
        show(alice to false, bob to false)
        on(0, hasContentDescription("Actions")).performClick()
        compose.onNodeWithText("Détails et sécurité").performClick()
        val wipe = hasText("Préparer la demande d’effacement")
        // The button lies beyond the visible part of the details dialog, so it is scrolled into
        // view before the click.
        inDialog(hasScrollToNodeAction()).performScrollToNode(wipe)
        inDialog(wipe).performClick()
        // Preparing the request does not send it; the send button does. Bob's panel then shows it
        // as a local wipe request.
        on(0, hasContentDescription("Envoyer chiffré")).performClick()
        shows("demande reçue", hasText("Demande d’effacement local") and hasAnyAncestor(hasTestTag("1")))
    }
}
