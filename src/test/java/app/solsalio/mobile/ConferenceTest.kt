package app.solsalio.mobile

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.solsalio.host.Backend
import app.solsalio.host.KeyStoreStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConferenceTest {
    companion object {
        private val backend = Backend()

        @JvmStatic @BeforeClass fun services() {
            KeyStoreStandIn.install()
            System.setProperty("solsalio.services", backend.start())
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scope = CoroutineScope(SupervisorJob())
    // Every AccessClient key use and request starts by asking whether the vault is unlocked.
    private var asked = 0
    private val access = AccessClient({ asked++; true })
    private val conference = ConferenceController(context, access, scope)

    @Before fun network() = AppNetwork.initialize(context)
    // close() writes Compose state: the snapshot manager's apply notice, posted to the main looper,
    // must run before Robolectric clears the looper, or no later test's Compose ever gets idle.
    @After fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun malformedInvitationIsRefusedBeforeAnyRequest() {
        val key = "A".repeat(43)
        listOf(
            "CMCALL2:{\"roomId\":\"r\",\"capability\":\"c\",\"key\":\"$key\"}",
            "CMCALL1:{\"roomId\":\"r\",\"capability\":\"c\",\"key\":\"$key\",\"pad\":\"${"x".repeat(2_000)}\"}",
            "CMCALL1:{\"roomId\":\"r\",\"capability\":\"c\",\"key\":\"${key.drop(1)}\"}",
            "CMCALL1:not json",
        ).forEach { raw -> assertThrows(Exception::class.java) { runBlocking { conference.join(raw) } } }
        assertEquals(0, asked)
    }

    @Test fun torModeRefusesCalls() {
        AppNetwork.select(true)
        try {
            val refused = assertThrows(IllegalStateException::class.java) { runBlocking { conference.create() } }
            assertEquals("Les appels vidéo sont indisponibles en mode Tor.", refused.message)
            assertEquals(0, asked)
        } finally {
            AppNetwork.select(false)
        }
    }

    @Test fun createdRoomIsClosedOnceAtTheWebRtcBoundary() {
        val closes = ArrayList<Int>()
        // Counts the close requests on their way to the backend stand-in.
        AppNetwork::class.java.getDeclaredField("client").apply { isAccessible = true }.set(AppNetwork,
            AppNetwork.http().newBuilder().addInterceptor { chain ->
                chain.proceed(chain.request()).also { if (chain.request().url.encodedPath.endsWith("/v1/calls/close")) closes += it.code }
            }.build())
        access.activate(backend.invite())
        // The room, the media key and the invitation are made and joined; LiveKit then loads
        // WebRTC's native library, which the JVM can't load.
        assertThrows(UnsatisfiedLinkError::class.java) { runBlocking { conference.create() } }
        assertNull(conference.room)
        conference.close()
        conference.close()
        runBlocking { scope.coroutineContext[Job]!!.children.toList().joinAll() }
        assertEquals(listOf(200), closes)
        assertEquals("Appel terminé", conference.status)
    }
}
