/*
 * Robolectric tests of the main screen's ad slots, disconnect dialog, update dialog, network loss
 * and backgrounding. Each test seeds SettingKey values, launches through Phone and, where needed,
 * connects to the local server with launchAndConnect. It inspects dialogs through ShadowDialog and
 * counts shown ads by log lines. Looping tests call phone.closeAll() before each turn; values
 * stored in one turn, such as LAST_UPDATE_TIME, carry into the next unless reset.
 */
package com.selrabex.jimbo2023.app

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import settings.AppSettings.SettingKey

@RunWith(RobolectricTestRunner::class)
class MainScreenPartsTest {
    private val phone = Phone()

    @Before
    fun vpnAllowed() = ShadowVpnService.setPrepareResult(null)

    @After
    fun closeApp() = phone.shutDown()

    private fun MainActivity.status() = findViewById<TextView>(R.id.tv_connection_status)!!.text.toString()
    /**
     * Each shown ad adds a log line under "Ads", so tests compare the count before and after an
     * action.
     */
    private fun adsShown() = ShadowLog.getLogsForTag("Ads").size
    private fun vpnRunning() = V2RayVpnService::class.java.name in phone.services

    /**
     * Two seconds after the Connect tap are enough to reach "Connected" when consent is granted.
     */
    private fun launchAndConnect(): MainActivity {
        Phone.useServers(phone.localLink)
        val main = phone.launch()
        phone.chooseServer(main, "Local server")
        main.findViewById<View>(R.id.btn_connect)!!.performClick()
        phone.passSeconds(2)
        return main
    }

    /**
     * Stop opens the disconnect dialog, which is then the latest dialog.
     */
    private fun openDisconnectDialog(main: MainActivity): Dialog {
        main.findViewById<View>(R.id.btn_stop)!!.performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun disconnectAdLoadedThroughTheVpnEnablesTheButtonAndShowsOnEvenTurns() {
        SettingKey.SHOW_ADMOB_ADS.setBoolean(true)
        SettingKey.LOAD_ADS_BY_VPN.setBoolean(true)
        SettingKey.INT_DIS_ACTIVE.setBoolean(true)
        SettingKey.INTERSTITIAL_DISCONNECT_AD_UNIT.setString("interstitial-disconnect")
        // Two turns with fresh launches: the disconnect view is disabled while the ad loads and
        // enabled after settling. The first turn shows one ad and the second none, and both still
        // disconnect.
        for (turn in 0..1) {
            phone.closeAll()
            val main = launchAndConnect()
            assertEquals("Connected", main.status())
            val dialog = openDisconnectDialog(main)
            val disconnect = dialog.findViewById<View>(R.id.main_view)!!
            assertFalse(disconnect.isEnabled)
            phone.settle()
            assertTrue(disconnect.isEnabled)
            val shownBefore = adsShown()
            disconnect.performClick()
            phone.settle()
            assertEquals(if (turn == 0) 1 else 0, adsShown() - shownBefore)
            assertEquals("Not connected", main.status())
            assertFalse(vpnRunning())
        }
    }

    @Test
    fun disconnectButtonIsUsableWhenNoDisconnectAdIsToLoad() {
        SettingKey.SHOW_ADMOB_ADS.setBoolean(true)
        SettingKey.LOAD_ADS_BY_VPN.setBoolean(true)
        SettingKey.INT_DIS_ACTIVE.setBoolean(true)
        val main = launchAndConnect()
        val disconnect = openDisconnectDialog(main).findViewById<View>(R.id.main_view)!!
        assertTrue(disconnect.isEnabled)
        disconnect.performClick()
        phone.settle()
        assertFalse(vpnRunning())
    }

    @Test
    fun mainPageNativeBannerIsFilledWhenItsSettingsSaySo() {
        SettingKey.SHOW_ADMOB_ADS.setBoolean(true)
        SettingKey.BANNER_NATIVE_AD_UNIT_2.setString("native-main")
        // The native container shows only when BANNER_NATIVE_ACTIVE_2 is true, with the unit
        // already set.
        for (active in listOf(true, false)) {
            phone.closeAll()
            SettingKey.BANNER_NATIVE_ACTIVE_2.setBoolean(active)
            val main = phone.launch()
            assertEquals(active, main.findViewById<View>(R.id.native_ad_container)!!.isShown)
            // A filled ad view hides the assets the ad lacks; the blank ad has no icon.
            assertEquals(if (active) View.GONE else View.VISIBLE, main.findViewById<View>(R.id.ad_icon)!!.visibility)
        }
    }

    @Test
    fun disconnectDialogNativeBannerIsFilledWhenItsSettingsSaySo() {
        SettingKey.SHOW_ADMOB_ADS.setBoolean(true)
        SettingKey.LOAD_ADS_BY_VPN.setBoolean(true)
        SettingKey.BANNER_NATIVE_ACTIVE_1.setBoolean(true)
        SettingKey.BANNER_NATIVE_AD_UNIT_1.setString("native-disconnect")
        // A hidden ad_icon shows that the dialog's native view was filled with an ad.
        val dialog = openDisconnectDialog(launchAndConnect())
        phone.settle()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ad_icon)!!.visibility)
    }

    @Test
    fun updateDialogShowsTheTextInTheUsersLanguageAndUpdateOpensTheStore() {
        SettingKey.ENGLISH_UPDATE_TEXT.setString("New version")
        SettingKey.UPDATE_TEXT.setString("نسخه جدید")
        // Each turn sets a language and resets LAST_UPDATE_TIME to 0, so the dialog shows again. A
        // stored APP_VERSION of 51.0 is above the 50.3 the main screen shows.
        for ((language, text) in listOf("en" to "New version", "fa" to "نسخه جدید")) {
            phone.closeAll()
            App.languageCode = language
            SettingKey.APP_VERSION.setFloat(51.0f)
            SettingKey.LAST_UPDATE_TIME.setLong(0)
            phone.launch()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(text, dialog.findViewById<TextView>(R.id.content_view)!!.text)
            // Update opens the store page for the app's package, closes the dialog and stores a
            // last update time above 0.
            dialog.findViewById<View>(R.id.action_view)!!.performClick()
            phone.settle()
            assertEquals("https://play.google.com/store/apps/details?id=com.capravpn.vpnpro", phone.external.last().dataString)
            assertFalse(dialog.isShowing)
            assertTrue(SettingKey.LAST_UPDATE_TIME.getLong() > 0)
        }
    }

    @Test
    fun updateDialogClosesWithLaterOrCancelUnlessTheUpdateIsForced() {
        SettingKey.APP_VERSION.setFloat(51.0f)
        // Both Later and cancel close a normal update dialog.
        for (button in listOf(R.id.extra_view, R.id.cancel_view)) {
            phone.closeAll()
            phone.launch()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(button)!!.performClick()
            assertFalse(dialog.isShowing)
        }
        phone.closeAll()
        // A forced update leaves only the update action visible, and back cannot cancel the
        // dialog.
        SettingKey.FORCE_UPDATE.setBoolean(true)
        phone.launch()
        val forced = ShadowDialog.getLatestDialog()
        assertFalse(forced.findViewById<View>(R.id.extra_view)!!.isShown)
        assertFalse(forced.findViewById<View>(R.id.cancel_view)!!.isShown)
        assertTrue(forced.findViewById<View>(R.id.action_view)!!.isShown)
        assertFalse(shadowOf(forced).isCancelable)
    }

    @Test
    fun noUpdateDialogWithoutAVersionOrWithinTwoDaysOfTheLast() {
        // No stored APP_VERSION means no dialog, and a last update time of now keeps one hidden
        // even with a newer version.
        phone.launch()
        assertNull(ShadowDialog.getLatestDialog())
        phone.closeAll()
        SettingKey.APP_VERSION.setFloat(51.0f)
        SettingKey.LAST_UPDATE_TIME.setLong(System.currentTimeMillis())
        phone.launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun losingTheNetworkShowsTheSnackbarAndDisconnectsItsReturnDismissesIt() {
        val main = launchAndConnect()
        val window = main.window.decorView as ViewGroup
        // The snackbar is detected as one extra child of the decor view: losing the network adds
        // it and disconnects, and getting it back removes it.
        val views = window.childCount
        phone.network(false)
        assertEquals(views + 1, window.childCount)
        assertEquals("Not connected", main.status())
        assertFalse(vpnRunning())
        phone.network(true)
        assertEquals(views, window.childCount)
    }

    @Test
    fun noNetworkAtLaunchShowsTheToast() {
        // Launching offline shows the no-connection toast.
        phone.launch(online = false)
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goingToTheBackgroundStopsTheVpnOnlyWhenTheCheckScreenWasExpectedButNotSeen() {
        SettingKey.SHOW_ADMOB_ADS.setBoolean(true)
        SettingKey.LOAD_ADS_BY_VPN.setBoolean(true)
        // With consent pending the status stays "Connecting…", and going home drops it to "Not
        // connected". Once connected, going home keeps the VPN running.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val connecting = launchAndConnect()
        assertEquals("Connecting…", connecting.status())
        phone.home()
        assertEquals("Not connected", connecting.status())

        phone.closeAll()
        ShadowVpnService.setPrepareResult(null)
        val connected = launchAndConnect()
        assertEquals("Connected", connected.status())
        phone.home()
        assertEquals("Connected", connected.status())
        assertTrue(vpnRunning())
    }
}
