package util

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.IOException

object Utils {
    /** Where the app's asset files are kept, so a user may replace them. */
    fun getAssetPath(context: Context): String = File(context.filesDir, "assets").absolutePath

    /** Copies the app's asset files into [path], keeping the files already there. */
    fun copyAssets(context: Context, path: String) {
        // mkdirs also creates missing parents, and returns false when the folder already exists,
        // which is ignored here.
        val folder = File(path).apply { mkdirs() }
        for (name in context.assets.list("").orEmpty()) {
            val target = File(folder, name)
            // Existing files are never overwritten, so a file the user replaced survives every
            // later copy.
            if (target.exists()) continue
            try {
                context.assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                target.delete() // a folder of assets, not a file
            }
        }
    }

    /** Moves the settings that older versions kept in the default preferences into MMKV. */
    @Suppress("DEPRECATION")
    fun migrateLegacy(context: Context) {
        val legacy = PreferenceManager.getDefaultSharedPreferences(context)
        // Without MMKV storage nothing is moved and the legacy values stay where they are.
        val storage = MMKV.defaultMMKV() ?: return
        for (key in listOf("SELECTED_SERVER", "pref_mode")) {
            val value = legacy.getString(key, null) ?: continue
            // A value already in MMKV wins, but the legacy copy is still removed, so each key
            // moves at most once.
            if (storage.decodeString(key) == null) storage.encode(key, value)
            legacy.edit().remove(key).apply()
        }
    }

    fun stopV2ray(context: Context) {
        context.stopService(Intent(context, V2RayVpnService::class.java))
    }
}
