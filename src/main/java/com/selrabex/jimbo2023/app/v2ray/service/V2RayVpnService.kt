/*
 * A start validates the server link saved under SELECTED_SERVER. A good link marks the service
 * running, announces 31, asks for the notification and starts a one-second loop that broadcasts
 * download and upload rates. A bad link is reported with 9994, and the service stops itself.
 * Destroy ends the loop, drops the receiver and announces 41 if the service had been running.
 */
package com.selrabex.jimbo2023.app.v2ray.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

/**
 * The VPN service. It talks to the screens by broadcast: it listens on action.service (1: is it
 * running, answered with 11; 6: measure the delay to the server, answered with 61 and the
 * milliseconds, -1 on failure) and answers on action.activity. The engine that would carry the
 * tunnel's traffic is not part of this app, so no tunnel interface is established here.
 */
class V2RayVpnService : VpnService() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only once a link passes validation; measureDelay answers -1 while it is null.
     */
    private var serverUri: Uri? = null
    private var isRunning = false
    /**
     * Byte totals at the previous sample; each rate is the growth since then.
     */
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                1 -> if (isRunning) sendMessage(11, "")
                6 -> measureDelay()
            }
        }
    }

    private val speedPublisher = object : Runnable {
        override fun run() {
            // The counters cover all of the app's uid traffic. A rise from 5,000,000 to 5,262,144
            // bytes in one second shows as 256.0 KB/s after the down arrow.
            val rxBytes = TrafficStats.getUidRxBytes(Process.myUid())
            val txBytes = TrafficStats.getUidTxBytes(Process.myUid())
            sendBroadcast(Intent("capravpnPublishDownloadUploadSpeedIntentFilter")
                .setPackage(packageName)
                .putExtra("downloadSpeedText", "\u2193 ${speedText(rxBytes - lastRxBytes)}")
                .putExtra("uploadSpeedText", "\u2191 ${speedText(txBytes - lastTxBytes)}"))
            lastRxBytes = rxBytes
            lastTxBytes = txBytes
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Not exported, so only this app's broadcasts reach it; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, messageReceiver,
            IntentFilter("com.capravpn.vpnpro.action.service"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start leaves the state alone and does not post the speed loop a second time.
        if (isRunning) return START_STICKY
        val uri = MMKV.defaultMMKV()?.decodeString("SELECTED_SERVER")?.let { Uri.parse(it) }
        // A null link makes host null, so the check short-circuits before uri!! is reached. A link
        // without a port gives port -1 and is refused.
        if (uri?.host.isNullOrEmpty() || uri!!.port == -1) {
            sendMessage(9994, "")
            stopSelf()
            return START_NOT_STICKY
        }
        serverUri = uri
        isRunning = true
        sendMessage(31, "")
        sendBroadcast(Intent("capravpnStartV2rayServiceAndShowNotificationIntentFilter").setPackage(packageName))
        // Baselines are taken now so the first published rate covers only the first second.
        lastRxBytes = TrafficStats.getUidRxBytes(Process.myUid())
        lastTxBytes = TrafficStats.getUidTxBytes(Process.myUid())
        handler.postDelayed(speedPublisher, 1000)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(speedPublisher)
        unregisterReceiver(messageReceiver)
        if (isRunning) {
            isRunning = false
            sendMessage(41, "")
        }
        super.onDestroy()
    }

    /** Times a TCP connect to the server's host and port, off the main thread. */
    private fun measureDelay() {
        val uri = serverUri ?: return sendMessage(61, "-1")
        Thread {
            val delay = try {
                Socket().use { socket ->
                    val start = System.currentTimeMillis()
                    // A connect that is refused, cannot resolve the host or takes longer than 10
                    // seconds throws, and the result is reported as -1.
                    socket.connect(InetSocketAddress(uri.host, uri.port), 10000)
                    System.currentTimeMillis() - start
                }
            } catch (e: Exception) {
                -1L
            }
            handler.post { sendMessage(61, delay.toString()) }
        }.start()
    }

    private fun sendMessage(key: Int, content: String) {
        sendBroadcast(Intent("com.capravpn.vpnpro.action.activity").setPackage(packageName)
            .putExtra("key", key).putExtra("content", content))
    }

    /**
     * Under 1024 bytes the value shows in B/s, and a negative difference shows as 0. For example,
     * 1536 gives 1.5 KB/s. Locale.US keeps the dot as the decimal mark.
     */
    private fun speedText(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB/s", bytes / 1048576.0)
        bytes >= 1024 -> String.format(Locale.US, "%.1f KB/s", bytes / 1024.0)
        else -> "${maxOf(bytes, 0)} B/s"
    }
}
