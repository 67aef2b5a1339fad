/*
 * Keeps the login session, server address, UI preferences and audio tuning in one
 * SharedPreferences store, which is encrypted when it can be created and plain otherwise. Each
 * property reads from prefs on every get and writes with apply() on every set, so the class caches
 * nothing and the next read sees the new value. The base URL and both gains are normalized on read
 * and on write, and pins are kept as one comma-joined string. clear() saves the settings before it
 * wipes, so only session data is lost.
 */
package corp.mesendzher

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(ctx: Context) {

    // Encrypted storage, with a plain fallback if the keystore is unavailable.
    private val prefs: SharedPreferences = try {
        // Key names use AES-256-SIV, which is deterministic, so the same name always maps to the
        // same stored key for lookup; values use AES-256-GCM.
        EncryptedSharedPreferences.create(
            ctx,
            "mesendzher_session",
            MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Exception) {
        // Any exception during key or file setup falls back to this separately named file, so
        // values written to the encrypted file are not read from here.
        ctx.getSharedPreferences("mesendzher_session_plain", Context.MODE_PRIVATE)
    }

    /** Stored server address; emulator and old LAN addresses fall back to the default. */
    var baseUrl: String
        get() {
            // A missing key and a stored null both give the build default.
            val v = prefs.getString("base", BuildConfig.API_BASE) ?: BuildConfig.API_BASE
            // Matching is by substring, so any stored value that contains one of these is replaced
            // by the default. The setter strips all trailing slashes, so a value ending in
            // "/api//" is stored ending in "/api".
            return if (v.contains("10.0.2.2") || v.contains("10.0.0.2") ||
                       v.contains("http://192.168.1.87:8080")) BuildConfig.API_BASE else v
        }
        set(v) { prefs.edit().putString("base", v.trimEnd('/')).apply() }

    /**
     * An empty string means there is no token.
     */
    var access: String
        get() = prefs.getString("access", "") ?: ""
        set(v) { prefs.edit().putString("access", v).apply() }

    var refresh: String
        get() = prefs.getString("refresh", "") ?: ""
        set(v) { prefs.edit().putString("refresh", v).apply() }

    var displayName: String
        get() = prefs.getString("name", "") ?: ""
        set(v) { prefs.edit().putString("name", v).apply() }

    var userId: String
        get() = prefs.getString("uid", "") ?: ""
        set(v) { prefs.edit().putString("uid", v).apply() }

    /**
     * Only the access token is checked, so a blank access token with a non-blank refresh token
     * still reads as logged out.
     */
    val loggedIn: Boolean
        get() = access.isNotBlank()

    var theme: String
        get() = prefs.getString("theme", "system") ?: "system"
        set(v) { prefs.edit().putString("theme", v).apply() }

    var notifyEnabled: Boolean
        get() = prefs.getBoolean("notify", true)
        set(v) { prefs.edit().putBoolean("notify", v).apply() }

    var avatarPath: String
        get() = prefs.getString("avatar", "") ?: ""
        set(v) { prefs.edit().putString("avatar", v).apply() }

    var phoneWork: String
        get() = prefs.getString("phoneW", "") ?: ""
        set(v) { prefs.edit().putString("phoneW", v).apply() }

    var phoneMobile: String
        get() = prefs.getString("phoneM", "") ?: ""
        set(v) { prefs.edit().putString("phoneM", v).apply() }

    /** Pinned chat ids, stored as a comma-separated list. */
    var pinnedChats: Set<String>
        get() {
            // An empty stored string splits to [""], which the blank filter removes, giving an
            // empty set. Ids must not contain commas, because each comma starts a new entry on
            // read.
            val s = prefs.getString("pins", "") ?: return emptySet()
            return s.split(",").filter { it.isNotBlank() }.toSet()
        }
        set(v) { prefs.edit().putString("pins", v.joinToString(",")).apply() }

    /**
     * Flips membership and writes the whole set back; for example, {a, b} toggled with b stores
     * and returns {a}.
     */
    fun togglePin(id: String): Set<String> {
        val cur = pinnedChats.toMutableSet()
        if (cur.contains(id)) cur.remove(id) else cur.add(id)
        pinnedChats = cur
        return cur
    }

    /**
     * The value is clamped on both write and read; for example, setting 12f stores 10f, and an
     * out-of-range value already stored still reads as 0.5 to 10.
     */
    var audioSpeakerGain: Float
        get() = prefs.getFloat("a_spk", 2.4f).coerceIn(0.5f, 10f)
        set(v) { prefs.edit().putFloat("a_spk", v.coerceIn(0.5f, 10f)).apply() }

    /**
     * The range is 0.5 to 5, so 0.2 is stored as 0.5.
     */
    var audioEarGain: Float
        get() = prefs.getFloat("a_ear", 1.0f).coerceIn(0.5f, 5f)
        set(v) { prefs.edit().putFloat("a_ear", v.coerceIn(0.5f, 5f)).apply() }

    /**
     * All audio flags default to on, except stereo output.
     */
    var audioDualSpeaker: Boolean
        get() = prefs.getBoolean("a_dual", true)
        set(v) { prefs.edit().putBoolean("a_dual", v).apply() }

    var audioEcho: Boolean
        get() = prefs.getBoolean("a_echo", true)
        set(v) { prefs.edit().putBoolean("a_echo", v).apply() }

    var audioNs: Boolean
        get() = prefs.getBoolean("a_ns", true)
        set(v) { prefs.edit().putBoolean("a_ns", v).apply() }

    var audioAgc: Boolean
        get() = prefs.getBoolean("a_agc", true)
        set(v) { prefs.edit().putBoolean("a_agc", v).apply() }

    var audioHpf: Boolean
        get() = prefs.getBoolean("a_hpf", true)
        set(v) { prefs.edit().putBoolean("a_hpf", v).apply() }

    var audioHwAec: Boolean
        get() = prefs.getBoolean("a_hwaec", true)
        set(v) { prefs.edit().putBoolean("a_hwaec", v).apply() }

    var audioHwNs: Boolean
        get() = prefs.getBoolean("a_hwns", true)
        set(v) { prefs.edit().putBoolean("a_hwns", v).apply() }

    var audioMaxSystem: Boolean
        get() = prefs.getBoolean("a_maxsys", true)
        set(v) { prefs.edit().putBoolean("a_maxsys", v).apply() }

    var audioStereoOut: Boolean
        get() = prefs.getBoolean("a_stereo", false)
        set(v) { prefs.edit().putBoolean("a_stereo", v).apply() }

    /** Wipes the session but keeps server, theme, notification and audio settings. */
    fun clear() {
        // These values must be read before the wipe. Because they are read through the getters,
        // the URL substitution and gain clamping are applied to what is written back.
        val keepUrl = baseUrl; val keepTheme = theme; val keepNotify = notifyEnabled
        val keepSpk = audioSpeakerGain; val keepEar = audioEarGain
        val keepDual = audioDualSpeaker; val keepEcho = audioEcho; val keepNs = audioNs
        val keepAgc = audioAgc; val keepHpf = audioHpf
        val keepHwAec = audioHwAec; val keepHwNs = audioHwNs
        val keepStereo = audioStereoOut; val keepMaxSys = audioMaxSystem
        // This removes every key, including access, refresh, name, uid, avatar, phones and pins.
        prefs.edit().clear().apply()
        // Each setter below queues its own apply() after the clear, so the restored values end up
        // in the store.
        baseUrl = keepUrl; theme = keepTheme; notifyEnabled = keepNotify
        audioSpeakerGain = keepSpk; audioEarGain = keepEar
        audioDualSpeaker = keepDual; audioEcho = keepEcho; audioNs = keepNs
        audioAgc = keepAgc; audioHpf = keepHpf
        audioHwAec = keepHwAec; audioHwNs = keepHwNs
        audioStereoOut = keepStereo; audioMaxSystem = keepMaxSys
    }
}
