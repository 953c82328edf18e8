/*
 * On each broadcast it tells the single listener held in the companion whether any network is
 * active. With no listener set, the change is dropped. An active network counts as connected even
 * if it has no internet access.
 */
package com.selrabex.jimbo2023.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/** Tells the listener whether a network is up each time connectivity changes. */
class ConnectivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityReceiverListener?.onNetworkConnectionChanged(connectivityManager.activeNetwork != null)
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
