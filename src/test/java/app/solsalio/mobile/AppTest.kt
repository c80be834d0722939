/*
 * Drives the whole app through MainActivity under Robolectric. It covers the welcome screen,
 * biometric unlock, the licence check, locking, notes, file import, auto-lock, messaging
 * invitations and a refused call. Helpers wait on visible text while advancing the main looper's
 * clock. behindLicence writes an active term into the vault and unlocks again, so the later tests
 * start past the check.
 */
package app.solsalio.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.biometric.SensorStandIn
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.solsalio.host.Host
import java.io.ByteArrayInputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

// The jobs as the app joins them, from its start through MainActivity.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Host is the outer rule, so it is set up before the activity launches and torn down after it.
     */
    @get:Rule val host: RuleChain = RuleChain.outerRule(Host).around(compose)
    private val activity get() = compose.activity
    /**
     * Kept in the companion, so it survives across test instances and the account is activated
     * only the first time.
     */
    private companion object { var activated = false }

    /**
     * Matches any node whose text contains the string, including nodes merged into a parent.
     */
    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    // Lets the app's background work (engine, network) run, with the main looper's clock moving.
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        // Each poll moves the main looper forward by 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        shows(text)
    }
    /**
     * Waits for idle after the click, so the next lookup sees the new screen.
     */
    private fun click(text: String) {
        compose.onNodeWithText(text, useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }
    /**
     * Taps "Se connecter", then makes the biometric prompt succeed.
     */
    private fun unlock() {
        click("Se connecter")
        SensorStandIn.succeed(activity)
        compose.waitForIdle()
    }

    /** Begins behind the licence check: an active term is held in the vault, as a check left it. */
    private fun behindLicence() {
        if (!activated) AccessClient({ true }).activate(Host.backend.invite("moncompte")).also { activated = true }
        unlock()
        waitFor("Vérifier l’accès")
        // One day ahead in seconds (now + 86,400), used for both expires and validUntil.
        val end = System.currentTimeMillis() / 1000 + 86_400
        activity.vault.writeSystemBlob("annual-access", JSONObject().put("username", "moncompte")
            .put("expires", end).put("validUntil", end).toString().toByteArray())
        // Locking and unlocking again makes the app start from the stored term instead of the
        // refusal shown before.
        compose.runOnUiThread { activity.lock() }
        unlock()
        waitFor("Notes")
    }

    @Test fun startShowsTheWelcomeScreenBehindFlagSecure() {
        listOf("Créer un compte de test", "Se connecter", "Apparence", "Réseau").forEach { assertTrue(it, shows(it)) }
        // FLAG_SECURE must be set in the window's flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test fun unlockOpensTheVaultThenTheMembershipCheckRefuses() {
        unlock()
        waitFor("Vérifier l’accès")
        assertTrue(activity.vault.isUnlocked())
        assertTrue(shows("Obtenir un code d’abonnement"))
    }

    @Test fun unlockNeedsAStrongBiometricAndACancelStaysSilent() {
        click("Se connecter")
        SensorStandIn.cancel(activity)
        compose.waitForIdle()
        assertFalse(activity.vault.isUnlocked())
        // A cancelled prompt leaves the vault locked and shows no biometric error.
        assertFalse(shows("biométrie"))
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(false)
        click("Se connecter")
        assertTrue(shows("Une biométrie forte doit être disponible"))
    }

    @Test fun registrationRefusesAMadeUpLicenceCode() {
        click("Créer un compte de test")
        compose.onNodeWithText("Code privé remis par Licence").performTextInput("bm90LWEtY29kZQ.c2ln")
        // Typing a made-up code shows the refusal at once.
        assertTrue(shows("Code incomplet ou signature invalide."))
    }

    @Test fun leavingTheForegroundLocks() {
        unlock()
        assertTrue(activity.vault.isUnlocked())
        // Moving to CREATED stops the activity, and the vault must lock.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(activity.vault.isUnlocked())
    }

    @Test fun behindTheLicenceANoteIsSavedAndListed() {
        behindLicence()
        click("Notes")
        click("Nouvelle note")
        compose.onNodeWithText("Titre", substring = true).performTextInput("Courses")
        click("Enregistrer")
        waitFor("Courses")
        assertEquals(1, activity.vault.list().size)
    }

    @Test fun behindTheLicenceAFilePickedWhileLockedIsImportedAfterUnlock() {
        behindLicence()
        click("Coffre")
        click("Importer")
        // The vault is locked while the file picker is open, so the result below arrives while
        // locked.
        assertFalse(activity.vault.isUnlocked())
        val source = Uri.parse("content://test.source/photo")
        // The source yields 64 bytes, and the stored entry's size is checked against this count.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(source) { ByteArrayInputStream(ByteArray(64) { it.toByte() }) }
        // Returns the picked URI as the result of the intent the app started.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(source))
        waitFor("Déverrouillez le coffre pour terminer l'importation.")
        unlock()
        // Waits until the vault is unlocked and holds exactly one entry.
        compose.waitUntil(15_000) { activity.vault.isUnlocked() && activity.vault.list().size == 1 }
        assertEquals(64L, activity.vault.list().single().size)
    }

    @Test fun behindTheLicenceTheAutoLockDelayIsKeptAndIdleTimeLocks() {
        behindLicence()
        click("Sécurité")
        click("Verrouillage automatique")
        click("30 secondes")
        // Recreating the activity shows that the chosen delay is stored, not held in memory.
        compose.activityRule.scenario.recreate()
        unlock()
        waitFor("Sécurité")
        click("Sécurité")
        waitFor("30 secondes")
        // 31 seconds of idle passes the 30-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(activity.vault.isUnlocked())
    }

    @Test fun behindTheLicenceMessagingConnectsTheAccount() {
        behindLicence()
        waitFor("Rechercher une conversation")
        assertTrue(shows("MO"))
    }

    // The invitation dialog holds a text field: mdpi, as for the call below.
    @Config(qualifiers = "w900dp-h1600dp")
    @Test fun behindTheLicenceMessagingConnectsAgainAfterALockAndAnInvitationReachesAnotherUser() {
        behindLicence()
        waitFor("MO")
        compose.runOnUiThread { activity.lock() }
        unlock()
        waitFor("MO")
        assertFalse(shows("Le moteur natif"))
        // The Contact button stays disabled until messaging is ready, so the test waits for it to
        // be enabled.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Contact") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Contact")
        click("Inviter un correspondant")
        // The dialog's button carries the same label as the menu entry, so the match is limited to
        // nodes inside the dialog.
        compose.onNode(hasText("Inviter un correspondant") and hasAnyAncestor(isDialog())).performClick()
        waitFor("simplex:/invitation")
        val invitation = compose.onNodeWithText("simplex:/invitation", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text
        click("Fermer")
        // A second user gets its own device, vault and controller, and runs in the activity's
        // lifecycle scope.
        val bob = Device("bob").let { CommunicationsController(it, VaultStore(it).apply { unlock(ByteArray(32)) }, activity.lifecycleScope) }
        bob.connected("Bob").accept(invitation)
        // The app shows the new contact once the invitation is accepted.
        waitFor("Bob")
    }

    // At xxhdpi, Robolectric relayouts a dialog holding a text field on every frame; mdpi lays it out once.
    @Config(qualifiers = "w900dp-h1600dp")
    @Test fun behindTheLicenceACallWithoutCameraAndMicrophoneSaysWhy() {
        behindLicence()
        waitFor("Rechercher une conversation")
        click("Contact")
        compose.onNodeWithText("Créer un nouveau groupe").performClick()
        // Types the group name into the only text field inside the dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Équipe")
        click("Créer le groupe")
        waitFor("Équipe")
        click("Équipe")
        waitFor("Discussion chiffrée")
        compose.onNodeWithContentDescription("Démarrer un appel vidéo chiffré").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Denies every requested permission, so the call explains why it cannot start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor("La caméra et le microphone sont nécessaires pour cet appel vidéo.")
    }
}
