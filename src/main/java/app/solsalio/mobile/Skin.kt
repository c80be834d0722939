/*
 * Defines a validated colour theme that can be written to and read back from JSON. Skin keeps its
 * colours as "#RRGGBB" strings. json() writes every field, and parse() checks the key set and
 * value types before building a Skin and running validate(). validate() enforces the id and name
 * formats, a radius of 8 to 28 and the allowed wallpapers. It also requires a 4.5:1 contrast for
 * text, muted and accent against background and surface. The companion holds the built-in defaults
 * and featured skins.
 */
package app.solsalio.mobile

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor checks nothing, so a Skin built directly can break these rules until validate()
 * is called on it.
 */
data class Skin(val id: String, val name: String, val dark: Boolean, val background: String, val surface: String, val text: String, val muted: String, val accent: String, val radius: Int = 20, val artwork: Boolean = true, val button: String? = null, val wallpaper: String = "none") {
    /**
     * A null button is written as JSONObject.NULL, so the key is always present, and parse() maps
     * it back to null through isNull.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("dark", dark).put("background", background).put("surface", surface).put("text", text).put("muted", muted).put("accent", accent).put("radius", radius).put("artwork", artwork).put("button", button ?: JSONObject.NULL).put("wallpaper", wallpaper)
    // With a wallpaper, the text colours must also stay readable over the translucent background and surface, laid on both black and white.
    fun validate(): Skin { require(Regex("[a-z][a-z0-9_-]{2,39}").matches(id) || Regex("personal\\.[a-f0-9]{12}").matches(id)); require(name.length in 1..32 && name.all { it.isLetterOrDigit() || it in " ._-" }); require(radius in 8..28); listOf(background,surface,text,muted,accent).forEach { require(Regex("#[0-9A-Fa-f]{6}").matches(it)) }; button?.let { require(Regex("#[0-9A-Fa-f]{6}").matches(it)) }; require(wallpaper in setOf("none","ondes-v1")); listOf(text,muted,accent).forEach { foreground -> listOf(background,surface).forEach { backdrop -> require(ColorUtils.calculateContrast(Color.parseColor(foreground), Color.parseColor(backdrop)) >= 4.5) { "Contraste insuffisant (minimum 4,5:1)." } } }; if (wallpaper != "none") { require(dark) { "Le fond Ondes demande une ambiance sombre." }; val wash = ColorUtils.setAlphaComponent(Color.parseColor(background),173); listOf(Color.BLACK,Color.WHITE).forEach { matte -> val back = ColorUtils.compositeColors(wash,matte); val solid = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(Color.parseColor(surface),240), back); listOf(text,muted,accent).forEach { foreground -> listOf(back,solid).forEach { layer -> require(ColorUtils.calculateContrast(Color.parseColor(foreground), layer) >= 4.5) { "Contraste insuffisant sur le fond illustré." } } } } }; return this }
    /**
     * Obsidienne overrides the radius to 14 and Porcelaine sets artwork to false. The others keep
     * radius 20 and wallpaper "none".
     */
    companion object { val defaults = listOf(Skin("obsidienne","Obsidienne",true,"#0D1117","#171E27","#F0F6F1","#AEBBCB","#CBF563",14), Skin("ocean","Océan",true,"#081321","#14263A","#F0F5FF","#ADBED4","#7CD8FF"), Skin("porcelaine","Porcelaine",false,"#F5F4EF","#FFFFFF","#152B26","#4C6159","#255E49",artwork = false))
        /**
         * Each featured skin sets radius 16, artwork false and a button colour. Only Ondes uses a
         * wallpaper, and it is dark, as validate() requires.
         */
        val featured = listOf(
            Skin("clair-vert", "Clair et vert", false, "#F6F8F5", "#FFFFFF", "#17221B", "#59665E", "#42651F", 16, false, "#CBF563"),
            Skin("blanc-bleu", "Blanc et bleu", false, "#FFFFFF", "#FFFFFF", "#14213D", "#59667A", "#2563EB", 16, false, "#2563EB"),
            Skin("ondes", "Ondes", true, "#060B26", "#151B3F", "#F8F8FF", "#D8DDF7", "#E5DDFF", 16, false, "#C6B7FF", "ondes-v1")
        )
        /**
         * The keys must include all ten required names and may add only button and wallpaper.
         * Failed require checks throw IllegalArgumentException rather than JSONException. A
         * missing button or wallpaper becomes null or "none".
         */
        @Throws(JSONException::class)
        fun parse(json: JSONObject): Skin { val fields = setOf("id","name","dark","background","surface","text","muted","accent","radius","artwork"); val keys = json.keys().asSequence().toSet(); require(keys.containsAll(fields) && keys.all { it in fields || it in setOf("button","wallpaper") } && json.get("dark") is Boolean && json.get("artwork") is Boolean && json.get("radius") is Int && (!json.has("button") || json.isNull("button") || json.get("button") is String) && (!json.has("wallpaper") || json.get("wallpaper") is String)); return Skin(json.getString("id"),json.getString("name"),json.getBoolean("dark"),json.getString("background"),json.getString("surface"),json.getString("text"),json.getString("muted"),json.getString("accent"),json.getInt("radius"),json.getBoolean("artwork"),if (json.isNull("button")) null else json.getString("button"),json.optString("wallpaper", "none")).validate() } }
}
