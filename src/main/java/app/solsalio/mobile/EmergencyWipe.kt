/*
 * Keeps a salted verifier for a wipe phrase in private preferences. Once the phrase is proven, the
 * verifier is either removed or a pending flag is set that permits clearing all app data. Phrases
 * are canonicalised and then stretched with PBKDF2, while older records hold a SHA-256 of a 32-hex
 * code. Slow checks run on Dispatchers.Default, and each write is re-validated under one
 * process-wide lock.
 */
package app.solsalio.mobile

import android.app.ActivityManager
import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EmergencyWipe(context: Context) {
  private val appContext = context.applicationContext
  private val preferences = appContext.getSharedPreferences("emergency-wipe", Context.MODE_PRIVATE)
  private val record: String? get() = preferences.getString("verifier", null)
  val configured: Boolean get() = record != null
  /**
   * True only when a record exists without the phrase prefix, which marks an older hex-code
   * record; false when nothing is stored.
   */
  val legacyCode: Boolean get() = record?.startsWith(PHRASE_V1) == false
  val pending: Boolean get() = preferences.getBoolean("pending", false)

  suspend fun setPhrase(phrase: String, confirmation: String, previous: String? = null): Boolean {
    require(strongPhrase(phrase))
    require(samePhrase(phrase, confirmation))
    val existing = record
    // A first setup must pass no previous phrase, and a change must pass one; once pending is set,
    // the phrase cannot change.
    if (pending || (previous == null) != (existing == null)) return false
    val encoded = withContext(Dispatchers.Default) {
      if (existing != null && !matches(existing, requireNotNull(previous))) return@withContext null
      val salt = ByteArray(16)
      SecureRandom().nextBytes(salt)
      val key = derive(canonical(phrase), salt)
      try {
        PHRASE_V1 + Base64.encodeToString(salt + key, Base64.NO_WRAP)
      } finally {
        key.fill(0)
      }
    } ?: return false
    // Re-checks under the lock that no other caller changed the record or set pending during
    // derivation, so a stale check never overwrites.
    return synchronized(lock) {
      if (!pending && record == existing) {
        check(preferences.edit().putString("verifier", encoded).commit())
        true
      } else false
    }
  }

  /**
   * Verifies outside the lock, then runs commit only if the checked record is still current;
   * check() turns a failed commit into an exception.
   */
  private suspend fun afterVerification(input: String, commit: () -> Boolean): Boolean {
    val current = record ?: return false
    if (pending) return false
    if (!withContext(Dispatchers.Default) { matches(current, input) }) return false
    return synchronized(lock) {
      if (!pending && record == current) {
        check(commit())
        true
      } else false
    }
  }

  suspend fun disable(input: String) = afterVerification(input) {
    preferences.edit().remove("verifier").commit()
  }

  suspend fun authorize(input: String) = afterVerification(input) {
    preferences.edit().putBoolean("pending", true).commit()
  }

  fun clearLocalData(): Boolean {
    // Throws IllegalStateException unless authorize has already set pending.
    check(pending)
    return appContext.getSystemService(ActivityManager::class.java)!!.clearApplicationUserData()
  }

  internal fun derive(phrase: String, salt: ByteArray): ByteArray {
    val chars = phrase.toCharArray()
    val spec = try {
      PBEKeySpec(chars, salt, ITERATIONS, 256)
    } finally {
      // The spec keeps its own copy of the password, so the local char array is wiped straight
      // away.
      chars.fill('\u0000')
    }
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    } finally {
      spec.clearPassword()
    }
  }

  internal fun matches(stored: String, input: String): Boolean {
    val modern = stored.startsWith(PHRASE_V1)
    // Stored record: 16-byte salt followed by a 32-byte hash.
    val decoded = Base64.decode(stored.removePrefix(PHRASE_V1), Base64.NO_WRAP)
    if (decoded.size != 48 || input.isEmpty() || input.length > MAX_INPUT) return false
    val salt = decoded.copyOf(16)
    val computed = if (modern) {
      val phrase = canonical(input)
      if (phrase.isEmpty()) return false
      derive(phrase, salt)
    } else {
      val code = input.replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
      // On the legacy path, dashes and spaces are stripped and the case is folded, so the input
      // must reduce to exactly 32 hex characters.
      if (input.length > 64 || !oldFormat.matches(code)) return false
      val bytes = code.toByteArray(Charsets.US_ASCII)
      try {
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(bytes) }
      } finally {
        bytes.fill(0)
      }
    }
    return try {
      // Bytes 16 to 47 hold the hash, and isEqual compares them without stopping early at the
      // first difference.
      MessageDigest.isEqual(decoded.copyOfRange(16, 48), computed)
    } finally {
      computed.fill(0)
    }
  }

  companion object {
    const val MAX_INPUT = 256
    private const val PHRASE_V1 = "phrase1:"
    private const val ITERATIONS = 600_000
    private val lock = Any()
    private val spaces = Regex("""\p{Zs}+""")
    private val words = Regex("""[\p{L}\p{M}]+(?:[-'’][\p{L}\p{M}]+)*""")
    private val oldFormat = Regex("[0-9A-F]{32}")
    internal fun canonical(value: String): String {
      // Returns an empty string for over-long text or any control character; otherwise it
      // NFC-normalises, collapses space-separator runs and trims, e.g. " a" plus two no-break
      // spaces plus "b " becomes "a b".
      if (value.length > MAX_INPUT || value.any(Char::isISOControl)) return ""
      return Normalizer.normalize(value, Normalizer.Form.NFC).replace(spaces, " ").trim(' ')
    }
    fun strongPhrase(value: String): Boolean {
      val phrase = canonical(value)
      // Needs at least 20 code points and four distinct lowercase words: "Lune lune soleil mer
      // vent" has 25 code points and four distinct words, so it passes.
      return phrase.codePointCount(0, phrase.length) >= 20 && words.findAll(phrase.lowercase(Locale.ROOT)).map { it.value }.distinct().take(4).count() == 4
    }
    fun samePhrase(first: String, second: String) = canonical(first) == canonical(second)
  }
}
