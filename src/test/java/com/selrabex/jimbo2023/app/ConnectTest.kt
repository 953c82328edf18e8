/*
 * Robolectric tests of the main screen's connect and disconnect flow, run against a local server
 * whose share link the Phone helper provides. Each test picks servers with Phone.useServers,
 * launches MainActivity, drives it by clicks and lets simulated seconds pass. It then reads the
 * status text, timer and the names in phone.services. VPN consent counts as already given unless a
 * test installs a prepare Intent, and SettingKey lets a test seed saved state before launch.
 */
package com.selrabex.jimbo2023.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import settings.AppSettings.SettingKey

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Each test method gets its own instance and so its own Phone, which closeApp shuts down after
     * the test.
     */
    private val phone = Phone()
    /**
     * The local server's share link; it serves as the only server list and as the saved server
     * address in the relaunch test.
     */
    private val link = phone.localLink

    /**
     * A null prepare result is how VpnService.prepare reports that consent was already given, so
     * Connect can start the service with no consent screen.
     */
    @Before
    fun vpnAllowed() = ShadowVpnService.setPrepareResult(null)

    @After
    fun closeApp() = phone.shutDown()

    /**
     * The click helpers call phone.settle() after performClick and still return performClick's
     * result.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick().also { phone.settle() }
    private fun Dialog.click(id: Int) = findViewById<View>(id)!!.performClick().also { phone.settle() }

    /**
     * The server list holds only the local link, and its entry is picked by the name "Local
     * server".
     */
    private fun launchWithServerChosen(): MainActivity {
        Phone.useServers(link)
        val main = phone.launch()
        phone.chooseServer(main, "Local server")
        return main
    }

    /**
     * Used only where consent is granted, so one second after Connect the tests expect "Connected"
     * and a running V2RayVpnService.
     */
    private fun connect(): MainActivity {
        val main = launchWithServerChosen()
        main.click(R.id.btn_connect)
        phone.passSeconds(1)
        return main
    }

    @Test
    fun connectStartsTheServiceAndShowsTimerAndSpeed() {
        val main = connect()
        assertTrue(V2RayVpnService::class.java.name in phone.services)
        val status = main.findViewById<TextView>(R.id.tv_connection_status)!!
        assertEquals("Connected", status.text)
        assertEquals(Color.GREEN, status.currentTextColor)
        // The timer reads 00:00:01 after one more second and 00:00:02 after the next, so it counts
        // whole seconds as HH:MM:SS.
        phone.passSeconds(1)
        assertEquals("00:00:01", main.text(R.id.tv_timer))
        phone.passSeconds(1)
        assertEquals("00:00:02", main.text(R.id.tv_timer))
        assertTrue(main.findViewById<View>(R.id.speed_layout)!!.isShown)
        assertTrue(main.text(R.id.tv_download_speed).endsWith("B/s"))
        assertTrue(main.text(R.id.tv_upload_speed).endsWith("B/s"))
    }

    @Test
    fun disconnectDialogStopsTheServiceOrKeepsTheConnection() {
        val main = connect()
        // Tapping the connection-state image opens the same kind of dialog, and its cancel view
        // leaves the connection up.
        main.click(R.id.iv_connection_state)
        ShadowDialog.getLatestDialog().click(R.id.cancel_view)
        assertEquals("Connected", main.text(R.id.tv_connection_status))

        main.click(R.id.btn_stop)
        val dialog = ShadowDialog.getLatestDialog()
        // No disconnect ad is configured here, so the dialog's disconnect view is usable at once.
        assertTrue(dialog.findViewById<View>(R.id.main_view)!!.isEnabled)
        dialog.click(R.id.main_view)
        phone.passSeconds(2)
        assertEquals("Not connected", main.text(R.id.tv_connection_status))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_timer)!!.visibility)
        // Disconnecting resets the stored connection timer to 0, so a later launch does not resume
        // the old count.
        assertEquals(0, SettingKey.CONNECTION_TIMER.getInt())
        assertFalse(V2RayVpnService::class.java.name in phone.services)
    }

    @Test
    fun connectAgainWhileConnectingAsksToCancel() {
        // A non-null prepare result means consent is still needed, and since no result is
        // delivered the status stays "Connecting…".
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val main = launchWithServerChosen()
        main.click(R.id.btn_connect)
        assertEquals("Connecting…", main.text(R.id.tv_connection_status))
        // A second Connect tap while connecting opens a confirm dialog: No keeps connecting, while
        // Yes cancels with no service left running.
        main.click(R.id.btn_connect)
        ShadowDialog.getLatestDialog().click(R.id.btn_no)
        assertEquals("Connecting…", main.text(R.id.tv_connection_status))

        main.click(R.id.btn_connect)
        ShadowDialog.getLatestDialog().click(R.id.btn_yes)
        assertEquals("Not connected", main.text(R.id.tv_connection_status))
        assertFalse(V2RayVpnService::class.java.name in phone.services)
    }

    @Test
    fun serverThatDoesNotAnswerOffersAnotherServer() {
        // With the server closed the check fails, and settleUntil waits until the "try other
        // server" dialog shows.
        phone.localServer.close()
        val main = connect()
        phone.settleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.try_other_server), dialog.findViewById<TextView>(R.id.content_view)!!.text)
        dialog.click(R.id.action_view)
        phone.passSeconds(1)
        assertTrue(phone.top is ServerActivity)
        assertFalse(V2RayVpnService::class.java.name in phone.services)
    }

    @Test
    fun shareLinkWithoutHostAndPortResetsAndOffersAnotherServer() {
        // The link names no host or port: the status falls back to "Not connected" at once, and
        // the dialog only shows once two seconds have passed.
        Phone.useServers("vless://not-a-server")
        val main = phone.launch()
        phone.chooseServer(main, "Local server")
        main.click(R.id.btn_connect)
        assertEquals("Not connected", main.text(R.id.tv_connection_status))
        phone.passSeconds(2)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun serverChosenInAnOlderVersionMovesIntoMmkvAtLaunch() {
        // Seeds the legacy default preferences. Utils.migrateLegacy copies a key into MMKV only
        // when MMKV has no value for it, then removes it from the legacy store, and the test waits
        // for both effects.
        @Suppress("DEPRECATION")
        val legacy = android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app)
        legacy.edit().putString("SELECTED_SERVER", link).commit()
        phone.launch()
        phone.settleUntil { MMKV.defaultMMKV()!!.decodeString("SELECTED_SERVER") == link }
        phone.settleUntil { !legacy.contains("SELECTED_SERVER") }
    }

    @Test
    fun withNoServerChosenConnectStartsNothing() {
        // With no server chosen the status still changes to "Connecting…", yet no service is
        // started even two seconds later.
        val main = phone.launch()
        main.click(R.id.btn_connect)
        phone.passSeconds(2)
        assertEquals("Connecting…", main.text(R.id.tv_connection_status))
        assertTrue(phone.services.isEmpty())
    }

    @Test
    fun tunnelStartsOnlyAfterTheUserConsents() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // Both consent answers run in turn. closeAll starts each one fresh, and receiveResult
        // returns the answer for the last PREPARE intent the phone sent out.
        for (answer in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            phone.closeAll()
            val main = launchWithServerChosen()
            main.click(R.id.btn_connect)
            assertTrue(phone.services.isEmpty())
            shadowOf(main).receiveResult(phone.external.last { it.action == "android.net.vpn.PREPARE" }, answer, null)
            phone.settle()
            phone.passSeconds(1)
            // Only RESULT_OK starts the service and reaches "Connected"; a cancelled answer leaves
            // the status at "Connecting…".
            assertEquals(answer == Activity.RESULT_OK, V2RayVpnService::class.java.name in phone.services)
            assertEquals(if (answer == Activity.RESULT_OK) "Connected" else "Connecting…", main.text(R.id.tv_connection_status))
        }
    }

    @Test
    fun relaunchWhileConnectedOpensOnTheConnectedScreen() {
        SettingKey.CONNECTION_STATUS.setBoolean(false)
        // The saved location is JSON with a name, flag URL and server list; the screen shows the
        // location name and the server's name.
        SettingKey.SELECTED_LOCATION.setString(
            """{"name":"Germany","flagUrl":"file:///no-flag.png","servers":[{"name":"Frankfurt 1","address":"$link"}]}"""
        )
        // The saved timer holds 100 seconds, so one second after launch it reads 101 s, shown as
        // 00:01:41.
        SettingKey.CONNECTION_TIMER.setInt(100)
        val main = phone.launch()
        assertEquals("Connected", main.text(R.id.tv_connection_status))
        assertEquals("Germany", main.text(R.id.tv_location_name))
        assertEquals("Frankfurt 1", main.text(R.id.tv_server_name))
        phone.passSeconds(1)
        assertEquals("00:01:41", main.text(R.id.tv_timer))
    }
}
