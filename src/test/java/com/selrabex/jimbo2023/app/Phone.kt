package com.selrabex.jimbo2023.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.capravpn.vpnpro.R
import util.Utils
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Plays Android's part for the tests: it launches the app, starts and stops the services it asks
 * for, opens the activities it starts and closes those that finish. Other intents (browser,
 * chooser, consent screen) are kept in [external].
 */
class Phone {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * The last controller is the top activity.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    val services = HashMap<String, ServiceController<out Service>>()
    val external = ArrayList<Intent>()
    val opened = ArrayList<Activity>()
    val top: Activity get() = stack.last().get()

    /** A server on this machine that answers TCP connects, and the share link that names it. */
    val localServer = ServerSocket(0)
    val localLink = "vless://id@localhost:${localServer.localPort}#Local"

    /** Launches the app from the launcher, on a phone with Wi-Fi or with no network at all. */
    fun launch(online: Boolean = true, transport: Int = NetworkCapabilities.TRANSPORT_WIFI): MainActivity {
        setNetwork(online, transport)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        return stack.first().get() as MainActivity
    }

    /** Runs what is queued on the main looper, and whatever the app asked of the system, until all is quiet. */
    fun settle() {
        val shadowApp = shadowOf(app)
        var busy = true
        // Each pass may queue more work, so the loop ends only after a pass finds nothing to do.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle()
            busy = false
            // Stops go before starts, so a service stopped and started again is rebuilt, not
            // reused and then destroyed.
            shadowApp.nextStoppedService?.let { services.remove(it.component!!.className)?.destroy(); busy = true }
            shadowApp.nextStartedService?.let { startService(it); busy = true }
            shadowApp.nextStartedActivity?.let {
                // open needs a component in this app; all other intents go to external.
                if (it.component?.packageName == app.packageName) open(it) else external.add(it)
                busy = true
            }
            if (stack.isNotEmpty() && top.isFinishing) {
                // As on Android, the activity below resumes before the finished one stops.
                val finished = stack.removeAt(stack.size - 1).pause()
                stack.lastOrNull()?.restart()?.resume()
                finished.stop().destroy()
                showTopTask(stack.lastOrNull()?.get()?.componentName)
                busy = true
            }
        }
    }

    /** Settles, then waits for work on other threads, until [done] holds. */
    fun settleUntil(done: () -> Boolean) {
        // About ten seconds: 1000 rounds with 10 ms sleeps, plus settle time.
        repeat(1000) {
            settle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("The app did not get there in time")
    }

    /** Lets the given seconds pass on the main looper. */
    fun passSeconds(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))
        settle()
    }

    /** The network goes up or down, and the system says so. */
    fun network(up: Boolean) {
        setNetwork(up)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
    }

    private fun setNetwork(up: Boolean, transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setDefaultNetworkActive(up)
        if (up) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }

    /** Backs out of the top activity, as the back key does. */
    fun back() {
        // Whether the activity finishes is up to it; settle pops it only if it does.
        top.onBackPressed()
        settle()
    }

    /** Sends the app to the background, as the home key does. */
    fun home() {
        stack.last().pause().stop()
        settle()
    }

    /** Closes the app and the local server at the end of a test. */
    fun shutDown() {
        closeAll()
        localServer.close()
    }

    fun closeAll() {
        while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).pause().stop().destroy()
        services.values.forEach { it.destroy() }
        services.clear()
    }

    private fun open(intent: Intent) {
        val previous = stack.lastOrNull()
        // Android's order: the old top pauses, the new one is created and resumed, then the old
        // one stops.
        previous?.pause()
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Set before setup so the new activity sees itself as the top task while it starts.
        showTopTask(intent.component)
        stack.add(Robolectric.buildActivity(type, intent).setup())
        opened.add(top)
        previous?.stop()
    }

    /** What ActivityManager.getRunningTasks tells the app: its task, with the top activity. */
    private fun showTopTask(topActivity: ComponentName?) {
        val task = ActivityManager.RunningTaskInfo().also { it.topActivity = topActivity }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
    }

    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        // One controller per class: a repeated start reuses it and sends only a new command,
        // always with start id 1.
        services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
        }.withIntent(intent).startCommand(0, 1)
    }

    /** Opens the server list from the main screen and chooses the server with the given name. */
    fun chooseServer(main: MainActivity, name: String) {
        main.findViewById<View>(R.id.btn_servers)!!.performClick()
        settle()
        // Throws if no row has exactly that text.
        val list = top.findViewById<ViewGroup>(R.id.ll_servers)!!
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == name }.performClick()
        settle()
    }

    companion object {
        /** The user's own servers.json: one location, Local, whose one server has the given share link. */
        fun useServers(link: String) {
            // Made here so the file can be written before the app first runs.
            val folder = File(Utils.getAssetPath(RuntimeEnvironment.getApplication())).apply { mkdirs() }
            File(folder, "servers.json").writeText(
                """[{"name":"Local","flagUrl":"file:///no-flag.png","servers":[{"name":"Local server","address":"$link"}]}]"""
            )
        }
    }
}
