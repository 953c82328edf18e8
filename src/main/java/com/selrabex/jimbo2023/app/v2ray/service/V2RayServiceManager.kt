package com.selrabex.jimbo2023.app.v2ray.service

import android.content.Context
import android.content.Intent

object V2RayServiceManager {
    /** Starts the VPN service, which connects to the server stored under SELECTED_SERVER. */
    fun startV2Ray(context: Context) {
        // A plain start; a repeat call while the service is running reaches onStartCommand, which
        // then does nothing.
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
