/*
 * Runs a once-a-second tick on the main thread that carries on from a start value. Each count is
 * written to CONNECTION_TIMER and broadcast to this package only. Each start restarts the count,
 * and destroying the service ends it.
 */
package com.selrabex.jimbo2023.app.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import settings.AppSettings

/** Counts the connected seconds from the time it is given, storing and broadcasting each one. */
class ConnectionTimerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var seconds = 0

    private val tick = object : Runnable {
        override fun run() {
            seconds++
            AppSettings.SettingKey.CONNECTION_TIMER.setInt(seconds)
            sendBroadcast(Intent(TIMER_UPDATED).setPackage(packageName).putExtra(TIME_EXTRA, seconds))
            handler.postDelayed(this, 1000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(tick)
        // Starting again with 59 cancels the pending tick and resumes from 59, so one second later
        // 60 is stored and sent; without the extra, counting restarts at 0.
        seconds = intent?.getIntExtra(TIME_EXTRA, 0) ?: 0
        handler.postDelayed(tick, 1000)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val TIME_EXTRA = "com.capravpn.vpnpro.timeExtra"
        const val TIMER_UPDATED = "com.capravpn.vpnpro.timerUpdated"
    }
}
