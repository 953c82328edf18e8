/*
 * Stores typed settings in the settings SharedPreferences file, with one entry for each enum
 * constant, stored under its exact name. Each access fetches the preferences through
 * App.appContext, so it works only after the application's onCreate has run. Writes use apply, so
 * a value reads back at once while the disk write finishes later.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import com.selrabex.jimbo2023.app.App

object AppSettings {
    private val preferences: SharedPreferences
        get() = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * CONNECTION_STATUS true means disconnected, and it starts that way. An unset string or float
     * reads as null; other unset values read as false or 0.
     */
    enum class SettingKey(private val defaultBoolean: Boolean = false) {
        // Renaming a constant, including the lower-case smartAdsScenario, changes its stored key
        // and loses the old value.
        ABOUT_LINK, APP_LAUNCH_COUNT, APP_VERSION,
        BANNER_NATIVE1_IN_IRAN, BANNER_NATIVE2_IN_IRAN, BANNER_NATIVE3_IN_IRAN,
        BANNER_NATIVE_ACTIVE_1, BANNER_NATIVE_ACTIVE_2, BANNER_NATIVE_ACTIVE_3,
        BANNER_NATIVE_AD_UNIT_1, BANNER_NATIVE_AD_UNIT_2, BANNER_NATIVE_AD_UNIT_3,
        CONNECTION_STATUS(true), CONNECTION_TIMER, CONNECT_DELAY, DIS_CONNECT_DELAY,
        ENGLISH_UPDATE_TEXT, FORCE_UPDATE, GOOGLE_PLAY_LINK,
        INTERSTITIAL_AD_COUNT, INTERSTITIAL_CONNECT_AD_UNIT, INTERSTITIAL_DISCONNECT_AD_UNIT,
        INT_CON_ACTIVE, INT_DIS_ACTIVE, IS_CONNECTING_ACTIVITY_NOT_SEEN, IS_IRANIAN_USER,
        LANGUAGE_SELECTED, LAST_UPDATE_TIME, LOAD_ADS_BY_VPN, POLICY_LINK,
        REWARD_INTERSTITIAL_AD_COUNT, REWARD_INTERSTITIAL_CONNECT_AD_UNIT,
        REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT, REW_INT_CON_ACTIVE, REW_INT_DIS_ACTIVE,
        SELECTED_LOCATION, SELECTED_LOCATION_SERVER_INDEX, SHOWED_APP_VERSION_UPDATE,
        SHOW_ADMOB_ADS, SHOW_PERSONAL_ADS, SMART_ACTIVE, UPDATE_TEXT, smartAdsScenario;

        // Reading a key through a getter of a different type from the one it was written with
        // throws a ClassCastException.
        fun getBoolean(): Boolean = preferences.getBoolean(name, defaultBoolean)
        fun setBoolean(value: Boolean) = preferences.edit().putBoolean(name, value).apply()
        fun getString(): String? = preferences.getString(name, null)
        // A null value removes the key, so getString then returns null.
        fun setString(value: String?) = preferences.edit().putString(name, value).apply()
        fun getInt(): Int = preferences.getInt(name, 0)
        fun setInt(value: Int) = preferences.edit().putInt(name, value).apply()
        fun getLong(): Long = preferences.getLong(name, 0L)
        fun setLong(value: Long) = preferences.edit().putLong(name, value).apply()
        fun getFloat(): Float? = if (preferences.contains(name)) preferences.getFloat(name, 0f) else null
        // The inner apply is Kotlin's scope function on the editor; the outer apply is the
        // editor's write. A stored 0f reads back as 0f, not as null.
        fun setFloat(value: Float?) = preferences.edit().apply {
            if (value == null) remove(name) else putFloat(name, value)
        }.apply()
    }
}
