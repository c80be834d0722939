/*
 * Tests AppNetwork's mode switch. The chosen mode is kept across initialize calls, Tor mode
 * refuses media calls, and select returns true when the change needs the app to close. That
 * happens once an HTTP client has been built.
 */
package app.solsalio.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NetworkTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun chosenModeSurvivesARestartAndBlocksCalls() {
        AppNetwork.initialize(context)
        assertFalse(AppNetwork.tor)
        // Nothing connected yet: the change applies at once.
        assertFalse(AppNetwork.select(true))
        assertTrue(AppNetwork.tor)
        // Re-initializing reads the saved choice back, so Tor mode survives the restart.
        AppNetwork.initialize(context)
        assertTrue(AppNetwork.tor)
        // In Tor mode, requireMedia throws with the video-call message.
        val refused = assertThrows(IllegalStateException::class.java) { AppNetwork.requireMedia() }
        assertEquals("Les appels vidéo sont indisponibles en mode Tor.", refused.message)
        assertFalse(AppNetwork.select(false))
        AppNetwork.initialize(context)
        assertFalse(AppNetwork.tor)
    }

    @Test fun changeAfterAConnectionClosesTheApp() {
        System.clearProperty("solsalio.services")
        AppNetwork.initialize(context)
        // Without the setting the client is left as it is.
        assertTrue(AppNetwork.http().interceptors.isEmpty())
        // After that, choosing Tor returns true, meaning a restart is needed, and tor stays false
        // for this run.
        assertTrue(AppNetwork.select(true))
        assertFalse(AppNetwork.tor)
        // Going back to the running mode needs no restart and is kept.
        assertFalse(AppNetwork.select(false))
        AppNetwork.initialize(context)
        assertFalse(AppNetwork.tor)
    }
}
