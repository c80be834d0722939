/*
 * Builds a point-in-time list of label-and-text pairs, in French, about device settings that could
 * expose what the user types or sees. Each check runs through observation, so a failing system
 * call becomes a fallback message instead of breaking the whole list.
 */
package app.solsalio.mobile

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import java.text.DateFormat
import java.util.Date

object DeviceRiskInspector {
    /**
     * Runs block and turns any exception into a generic "not accessible" text, so a failure stays
     * inside that one entry.
     */
    private fun observation(block: () -> String): String = runCatching(block).getOrElse {
        "Information non accessible sur cet appareil"
    }

    /**
     * All entries are computed eagerly on each call, in display order: date, accessibility
     * services, keyboards, USB debugging.
     */
    fun inspect(context: Context): List<Pair<String, String>> = listOf(
        "Date du contrôle local" to DateFormat.getDateTimeInstance().format(Date()),
        "Services d'accessibilité actifs" to observation {
            val services = (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            // Each service label is cut to 100 characters and joined with newlines before the
            // caution text is appended.
            if (services.isEmpty()) "Aucun signalé par Android lors du contrôle. Cela ne prouve pas l'absence de logiciel espion."
            else services.joinToString("\n") { it.resolveInfo.loadLabel(context.packageManager).toString().take(100) } +
                "\nCes services peuvent disposer d'accès sensibles. Vérifiez que vous les reconnaissez; leur présence ne prouve pas une activité malveillante."
        },
        "Claviers activés" to observation {
            val keyboards = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).enabledInputMethodList
                .joinToString("\n") { it.loadLabel(context.packageManager).toString().take(100) }.ifBlank { "Liste non disponible" }
            "$keyboards\nUn clavier peut voir les textes saisis. Ces applications n'ont pas été analysées pour rechercher du code malveillant."
        },
        "Débogage USB" to observation {
            // ADB_ENABLED is read with a default of 0, so a missing setting is reported as
            // disabled.
            if (Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1) "Activé : réservez les autorisations USB aux ordinateurs de confiance."
            else "Désactivé selon Android au moment du contrôle"
        }
    )
}
