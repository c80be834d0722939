// The start command (README): launches the real MainActivity through the manifest under
// Robolectric, after Host has done the host's part, then plays the steps given in -Dstart.steps
// (comma-separated: a text on screen to click, "biometric" for the sensor's success, "cancel" for
// its cancel), prints the texts on screen and saves a PNG of it (-Dstart.png).
package app.solsalio.host

import androidx.biometric.SensorStandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.solsalio.mobile.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val host: RuleChain = RuleChain.outerRule(Host).around(compose)

    @Test fun start() {
        for (step in System.getProperty("start.steps", "").split(',').map(String::trim).filter(String::isNotEmpty)) {
            when (step) {
                "biometric" -> SensorStandIn.succeed(compose.activity)
                "cancel" -> SensorStandIn.cancel(compose.activity)
                else -> compose.onNodeWithText(step).performClick()
            }
            // Lets the app's background work (vault, network) finish as time passes on a phone.
            Thread.sleep(1_500)
            compose.waitForIdle()
        }
        println(Host.texts(compose).joinToString("\n", "== Écran ==\n"))
        val png = File(System.getProperty("start.png", "target/start.png"))
        Host.draw(compose, png)
        println("== Image : ${png.absolutePath}")
    }
}
