package app.solsalio.mobile

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.solsalio.host.Backend
import app.solsalio.host.KeyStoreStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Users of the messaging engine stand-in, each on its own [Device], against one loopback backend. */
internal class TwoUsers : ExternalResource() {
    companion object {
        /** Usernames the backend takes as skin administrators (a test adds "moncompte", then clears it). */
        val admins = mutableSetOf<String>()
        /** The one loopback backend stand-in of this JVM (tests use it to play the gateway's inbound side). */
        val backend = Backend(admins)
        private var activated = false
        private val address by lazy { backend.start() }
    }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun before() {
        KeyStoreStandIn.install()
        System.setProperty("solsalio.services", address)
    }

    override fun after() = scope.cancel()

    fun user(name: String): Pair<Device, CommunicationsController> {
        val device = Device(name)
        val vault = VaultStore(device).apply { unlock(ByteArray(32) { name.length.toByte() }) }
        val controller = CommunicationsController(device, vault, scope)
        // Every device of this JVM holds the one keystore key: the backend knows it once, as "moncompte".
        if (!activated) controller.access.activate(backend.invite("moncompte")).also { activated = true }
        return device to controller
    }

    // Alice invites Bob; both see the chat, and Alice has it open.
    fun pair(): Pair<CommunicationsController, CommunicationsController> {
        val alice = user("alice").second.connected("Alice")
        val bob = user("bob").second.connected("Bob")
        alice.invite().also { alice.done() }
        bob.accept(requireNotNull(alice.state.invitation)).also { bob.done() }
        alice.dismiss()
        until("contact") { bob.state.chats.isNotEmpty() && alice.state.chats.isNotEmpty() }
        alice.open(0).also { alice.done() }
        return alice to bob
    }
}

// Plays Android's part for one device: its own storage, and MessagingService created, bound,
// unbound and destroyed as Android does it (the engine process dies with crash()).
internal class Device(name: String) : ContextWrapper(ApplicationProvider.getApplicationContext<Context>()) {
    private val root = File(baseContext.filesDir, name)
    private var service: MessagingService? = null
    private var connection: ServiceConnection? = null
    val bound get() = service != null
    override fun getNoBackupFilesDir() = File(root, "no-backup").apply { mkdirs() }
    override fun getCacheDir() = File(root, "cache").apply { mkdirs() }
    override fun getApplicationContext() = this
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val created = MessagingService()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(created, this)
        created.onCreate()
        service = created
        connection = conn
        val binder = created.onBind(intent)
        Handler(Looper.getMainLooper()).post { conn.onServiceConnected(ComponentName(this, MessagingService::class.java), binder) }
        return true
    }
    override fun unbindService(conn: ServiceConnection) {
        service?.let { it.onUnbind(Intent()); it.onDestroy() }
        service = null
    }
    fun crash() {
        service?.onDestroy()
        service = null
        connection?.onServiceDisconnected(ComponentName(this, MessagingService::class.java))
    }
}

// Runs the main looper (advancing its clock, so the poll loop turns) until the condition holds.
internal fun until(what: String, condition: () -> Boolean) {
    repeat(1500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Toujours en attente : $what")
}

internal fun CommunicationsController.connected(name: String) = apply {
    connect(name)
    until("connexion") { !state.busy }
    assertTrue(state.error ?: state.status, state.connected)
}

internal fun CommunicationsController.done() = until("action") { !state.busy }
