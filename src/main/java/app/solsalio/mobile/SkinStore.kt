/*
 * Keeps the chosen skin, a downloaded catalog of up to 32 skins and up to 12 personal skins as
 * JSON in private shared preferences. Reads go back through decode and give an empty list on any
 * error, while selected falls back to the first default skin.
 */
package app.solsalio.mobile

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.util.UUID
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Stores the selected skin, a bounded cached skin catalog and a bounded list of personal skins. */
class SkinStore(context: Context) {
    companion object {
        const val CATALOG = "https://skins-service.example/api/v2/skins"
    }

    private val preferences: SharedPreferences = context.getSharedPreferences("appearance-v1", Context.MODE_PRIVATE)

    /**
     * A stored skin whose id matches a built-in default is replaced by that default.
     */
    fun selected(): Skin = runCatching { preferences.getString("selected", null)?.let { Skin.parse(JSONObject(it)) } }
        .getOrNull()?.let { selected -> Skin.defaults.firstOrNull { it.id == selected.id } ?: selected } ?: Skin.defaults[0]

    fun save(skin: Skin) {
        preferences.edit().putString("selected", skin.validate().json().toString()).apply()
    }

    fun cached(): List<Skin> = runCatching {
        preferences.getString("catalog", null)?.let(::decode).orEmpty()
    }.getOrDefault(emptyList())

    fun personal(): List<Skin> = runCatching { preferences.getString("personal", null)?.let { decode(it, catalog = false) }.orEmpty() }.getOrDefault(emptyList())

    fun savePersonal(skin: Skin): Skin {
        // Ids that lack the "personal." prefix get "personal." plus the first 12 hex digits of a
        // random UUID, so saving an edited personal skin replaces its old entry.
        val personal = skin.copy(id = skin.id.takeIf { it.startsWith("personal.") } ?: "personal.${UUID.randomUUID().toString().replace("-", "").take(12)}").validate()
        val updated = personal().filterNot { it.id == personal.id } + personal
        // A thirteenth skin throws here, before anything is written.
        require(updated.size <= 12)
        preferences.edit().putString("personal", JSONObject().put("skins", JSONArray(updated.map { it.json() })).toString()).apply()
        return personal
    }

    fun removePersonal(id: String) {
        preferences.edit().putString("personal", JSONObject().put("skins", JSONArray(personal().filterNot { it.id == id }.map { it.json() })).toString()).apply()
    }

    private fun decode(raw: String, catalog: Boolean = true): List<Skin> {
        // Counts bytes in the platform default charset.
        require(raw.toByteArray().size <= 65536)
        val items = JSONObject(raw).getJSONArray("skins")
        require(items.length() <= if (catalog) 32 else 12)
        val skins = (0 until items.length()).map { Skin.parse(items.getJSONObject(it)) }
        require(skins.map { it.id }.distinct().size == skins.size)
        require(skins.none { it.id in Skin.defaults.map { default -> default.id } || it.id == "custom" })
        // Catalog ids must not start with "personal." and personal ids must.
        require(skins.isEmpty() || skins.all { it.id.startsWith("personal.") != catalog })
        return skins
    }
    /**
     * execute blocks the calling thread until the response arrives.
     */
    fun refresh(): List<Skin> = AppNetwork.http().newCall(Request.Builder().url(CATALOG).build()).execute().use { response ->
        require(response.code == 200)
        // The size check runs before each write, so a body over 65536 bytes fails at once.
        val raw = requireNotNull(response.body).byteStream().use { input -> ByteArrayOutputStream().also { output -> val buffer=ByteArray(4096); while (true) { val read=input.read(buffer); if (read < 0) break; require(output.size()+read <= 65536); output.write(buffer,0,read) } }.toString(Charsets.UTF_8.name()) }
        // The cache is written only after decode succeeds, so a bad response keeps the old
        // catalog.
        decode(raw).also { preferences.edit().putString("catalog", raw).apply() }
    }
}
