// The host's part that Android would do for the app under Robolectric (Android's stand-in here):
// the device stand-ins (hardware keystore), the backend stand-in with the setting that points the
// app's service hosts at it, and binding MessagingService, which Robolectric does not create or end.
// Shared by the start command and the tests; it also prints and draws what the screen shows.
package app.solsalio.host

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import app.solsalio.mobile.MessagingService
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

object Host : ExternalResource() {
    val backend = Backend()
    private val services: String by lazy { backend.start() }

    public override fun before() {
        KeyStoreStandIn.install()
        System.setProperty("solsalio.services", services)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The manifest's install-time permissions, which Android grants when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS, Manifest.permission.USE_BIOMETRIC,
            Manifest.permission.INTERNET, Manifest.permission.QUERY_ALL_PACKAGES)
        // The app binds MessagingService while unlocked and unbinds it on lock: as on Android, each
        // bind gets a freshly created service, and the unbind ends it (its process is gone).
        val base = object : ContextWrapper(app.baseContext) {
            var service: ServiceController<MessagingService>? = null
            override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
                val binder = Robolectric.buildService(MessagingService::class.java, intent).create().also { service = it }.get().onBind(intent)
                Handler(Looper.getMainLooper()).post { connection.onServiceConnected(ComponentName(app, MessagingService::class.java), binder) }
                return true
            }
            override fun unbindService(connection: ServiceConnection) {
                service?.unbind()?.destroy()
                service = null
            }
        }
        ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }.set(app, base)
    }

    // Runs what the app left queued, before Robolectric clears the main looper for the next test.
    public override fun after() = shadowOf(Looper.getMainLooper()).idle()

    /** The texts of every window on screen, in reading order. */
    fun texts(compose: AndroidComposeTestRule<*, *>): List<String> {
        fun walk(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty()) +
                node.children.flatMap(::walk)
        compose.waitForIdle()
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).flatMap(::walk)
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun draw(compose: AndroidComposeTestRule<*, *>, file: File) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
