/*
 * Tests the device risk inspection and the installed-app scan, and defines withComposeActivity,
 * which the other screen tests reuse. The first test turns on ADB and one labelled accessibility
 * service and runs DeviceRiskInspector.inspect. It keeps the entries that needsReview flags,
 * renders NativeDeviceScan from the same checks and follows a Réglage button to the system
 * settings. The second test runs runNativeDeviceScanTask before and after installing a listed
 * package and reads the report it writes into a state.
 */
package app.solsalio.mobile

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** createComposeRule's ComponentActivity is not in the app's manifest: the package manager learns it first. */
internal fun withComposeActivity(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        // Registers the activity with the shadow package manager before the inner compose rule
        // launches it; outerRule guarantees that order.
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(compose)

// A tall screen, so the lazy list composes every row.
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class DeviceScanTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withComposeActivity(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun accessibilityServiceAndAdbAreReviewPointsAndReglageOpensSettings() {
        // ADB on and one accessibility service are the two points the scan must report for review.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val service = AccessibilityServiceInfo()
        // The service's ResolveInfo has no public setter, so it is set by reflection. Its label is
        // the text the screen later shows.
        ReflectionHelpers.setField(service, "mResolveInfo", ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.keys"; name = "Keys" }
            nonLocalizedLabel = "Lecteur d'écran inconnu"
        })
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(service))
        val checks = DeviceRiskInspector.inspect(context)
        // inspect returns name and value pairs. needsReview must pick exactly these two, in this
        // order.
        assertEquals(listOf("Services d'accessibilité actifs", "Débogage USB"), checks.filter { (name, value) -> needsReview(name, value) }.map { it.first })
        compose.setContent { NativeDeviceScan(checks, {}, {}, true) }
        compose.onNodeWithText("2 point(s) à examiner").assertExists()
        compose.onNodeWithText("Lecteur d'écran inconnu").assertExists()
        // Rows: date, accessibility, keyboards, USB.
        compose.onAllNodesWithText("Réglage")[1].performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Reads started intents until one opens accessibility settings; generateSequence stops at
        // the first null.
        assertTrue(generateSequence { started.nextStartedActivity }.any { it.action == Settings.ACTION_ACCESSIBILITY_SETTINGS })
    }

    @Test fun appScanMatchesOnlyListedInstalledPackages() {
        val result = mutableStateOf("")
        val scanning = mutableStateOf(true)
        // Calls the scan task directly. It writes its report into result and sets scanning to
        // false when done.
        runBlocking { runNativeDeviceScanTask(context, result, scanning) }
        assertTrue(result.value, result.value.startsWith("Aucune correspondance connue trouvée."))
        // Installing a listed package id produces one match. The report says it matched on
        // identifier only and needs confirming.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.spyphone"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.spyphone" }
        })
        runBlocking { runNativeDeviceScanTask(context, result, scanning) }
        assertTrue(result.value, result.value.startsWith("1 correspondance(s) à examiner."))
        assertTrue(result.value.contains("SpyPhone · com.example.spyphone\nCorrespondance : identifiant seulement, à confirmer"))
        assertEquals(false, scanning.value)
    }
}
