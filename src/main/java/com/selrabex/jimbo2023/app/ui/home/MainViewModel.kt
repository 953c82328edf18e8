/*
 * Turns the service's key codes into LiveData: running on 11 or 31, stopped on 12 or 41, and the
 * delay text on 61. Other keys, or a null intent, change nothing. The receiver does nothing until
 * its owner registers it.
 */
package com.selrabex.jimbo2023.app.ui.home

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.Serializable

/** Follows the VPN service's state and its delay measurements through its broadcasts. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val isRunning = MutableLiveData<Boolean>()
    val delayStatus = MutableLiveData<String>()

    val serviceMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> isRunning.value = true
                12, 41 -> isRunning.value = false
                61 -> delayStatus.value = intent.getStringExtra("content")
            }
        }
    }

    /** Asks the service whether it is running. */
    fun refresh() {
        // The service answers key 1 with 11 only while it is running, so when it is not, no reply
        // comes and isRunning keeps its last value.
        getApplication<Application>().sendBroadcast(Intent("com.capravpn.vpnpro.action.service")
            .setPackage("com.capravpn.vpnpro").putExtra("key", 1).putExtra("content", "" as Serializable))
    }
}
