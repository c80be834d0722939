/*
 * Checks installed apps against a bundled JSON list of known stalkerware families and returns a
 * French text report. The asset is parsed once. Its listed package IDs and every visible installed
 * package form the set of targets. Each target is looked up for its signing certificates, which
 * are hashed and compared with every entry's package IDs and certificate fingerprints.
 */
package app.solsalio.mobile

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object StalkerwareScan {
    /**
     * Runs entirely on the IO dispatcher, and nothing here catches a missing asset or malformed
     * JSON, so those errors reach the caller.
     */
    suspend fun run(context: Context): String = withContext(Dispatchers.IO) {
        val indicators = context.assets
            .open("stalkerware-indicators.json")
            .bufferedReader()
            .use { it.readText() }
        val root = JSONObject(indicators)
        val entries = root.getJSONArray("entries")
        val manager = context.packageManager
        // A set, so a package that is both listed and installed is examined once.
        val targets = mutableSetOf<String>()
        for (index in 0 until entries.length()) {
            val item = entries.getJSONObject(index)
            val listedPackages = item.getJSONArray("packages")
            for (packageIndex in 0 until listedPackages.length()) {
                targets += listedPackages.getString(packageIndex)
            }
        }
        // Adding every installed package lets certificate matches catch apps whose IDs are not in
        // the list.
        @Suppress("DEPRECATION")
        targets += manager.getInstalledPackages(PackageManager.GET_SIGNING_CERTIFICATES).map { it.packageName }
        val findings = mutableListOf<String>()
        var examined = 0
        var setupLimited = 0
        for (targetPackageName in targets) {
            // Checked for each package, so a cancelled scan stops between lookups.
            ensureActive()
            @Suppress("DEPRECATION")
            val installed = try {
                manager.getPackageInfo(targetPackageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } catch (e: PackageManager.NameNotFoundException) {
                // A listed package that is not installed is skipped and counted nowhere.
                continue
            } catch (e: SecurityException) {
                // Counted separately so the report can state how many lookups were refused.
                setupLimited += 1
                continue
            }
            examined += 1
            // Without signing info the set is empty, so only an ID match can fire.
            val signers = installed.signingInfo?.apkContentsSigners ?: emptyArray()
            // SHA-1 fingerprints of the signing certificates, as uppercase hex
            val certificates = signers.map { signature ->
                MessageDigest.getInstance("SHA-1")
                    .digest(signature.toByteArray())
                    .joinToString("") { byte -> "%02X".format(byte.toInt() and 255) }
            }.toSet()
            // Every entry is checked, so one app can yield several findings.
            for (index in 0 until entries.length()) {
                val item = entries.getJSONObject(index)
                val packageIds = item.getJSONArray("packages")
                val knownCertificates = item.getJSONArray("certificates")
                val packageMatch = (0 until packageIds.length())
                    .any { packageIds.getString(it) == targetPackageName }
                // The comparison is exact, so listed fingerprints must be uppercase hex without
                // separators to match.
                val certificateMatch = (0 until knownCertificates.length())
                    .any { certificates.contains(knownCertificates.getString(it)) }
                if (packageMatch || certificateMatch) {
                    // A match on both ranks highest, and an ID match alone is flagged for
                    // confirmation, for example a listed ID signed by an unlisted key.
                    val confidence = when {
                        packageMatch && certificateMatch -> "identifiant et certificat"
                        certificateMatch -> "certificat de signature"
                        else -> "identifiant seulement, à confirmer"
                    }
                    findings += "${item.getString("name")} · $targetPackageName\nCorrespondance : $confidence"
                }
            }
        }
        buildString {
            append(if (findings.isEmpty()) "Aucune correspondance connue trouvée." else "${findings.size} correspondance(s) à examiner.")
            append("\n\n")
            append("$examined applications accessibles examinées. $setupLimited accès refusé(s). La visibilité Android est limitée au profil actuel et aux applications accessibles ; ce résultat n’est pas un certificat d’absence de logiciel espion.")
            if (findings.isNotEmpty()) append("\n\n${findings.joinToString("\n\n")}")
            // Only the first 10 characters of retrieved and the first 12 of commit are shown, and
            // count is the number of entries, not of packages.
            val retrieved = root.getString("retrieved").take(10)
            val count = entries.length()
            val attribution = root.getString("attribution")
            val license = root.getString("license")
            val source = root.getString("source")
            val snapshot = root.getString("commit").take(12)
            append("\n\nBase Échap · relevée le $retrieved · $count familles.\n")
            append("$attribution\n$license\n$source\n")
            append("Version $snapshot. Extraction des identifiants et certificats ; applications watchware exclues.")
            append("\n\nUne correspondance indique un élément à examiner, pas une preuve d’espionnage actif. Aucun résultat ni inventaire transmis. Aucune application supprimée.")
        }
    }
}
