package com.selrabex.jimbo2023.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.mmkv.MMKV

class App : Application(), Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // Set before anything else, because AppSettings and languageCode read appContext and throw
        // while it is unset.
        appContext = applicationContext
        // MMKV must be initialized before any defaultMMKV call, such as the server choice in
        // ServerActivity.
        MMKV.initialize(this)
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Counted from every activity, so it is above 0 while any of them is visible.
        startedActivities++
    }

    /**
     * When no activity of the app is started any more, the app has gone to the background; an
     * activity stopped only to be recreated does not count.
     */
    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0 && !activity.isChangingConfigurations) {
            sendBroadcast(Intent("capravpncheckConnectActivitySeenIntentFilter"))
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        lateinit var appContext: Context

        /** The language the user chose, kept across launches; "en" until one is chosen. */
        var languageCode: String
            get() = appContext.getSharedPreferences("app", Context.MODE_PRIVATE).getString("languageCode", "en")!!
            set(value) {
                // apply writes to disk later, but a read right after already sees the new value.
                appContext.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("languageCode", value).apply()
            }
    }
}
