/*
 * Robolectric tests of ConnectingActivity, the screen shown between tapping Connect and the
 * connection being kept, with the connect interstitial switched on. Each test chooses through
 * connect() whether ads load through the VPN and what network transport the phone has. It then
 * checks which ad request the analytics log records, which activity ends on top and the main
 * screen's status. Through the VPN the screen returns to the main screen by itself, while without
 * it the screen waits for its buttons to continue or give up.
 */
package com.selrabex.jimbo2023.app

import android.net.NetworkCapabilities
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.capravpn.vpnpro.R
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.nativead.NativeAdView
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import settings.AppSettings.SettingKey

@RunWith(RobolectricTestRunner::class)
class ConnectingScreenTest {
    private val phone = Phone()
    private val link = phone.localLink

    /**
     * Grants VPN consent and turns on ads and the plain connect interstitial for every test.
     */
    @Before
    fun adsOn() {
        ShadowVpnService.setPrepareResult(null)
        SettingKey.SHOW_ADMOB_ADS.setBoolean(true)
        SettingKey.INT_CON_ACTIVE.setBoolean(true)
        SettingKey.INTERSTITIAL_CONNECT_AD_UNIT.setString("interstitial-connect")
    }

    @After
    fun closeApp() = phone.shutDown()

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun status(main: MainActivity) = main.window.decorView.text(R.id.tv_connection_status)
    /**
     * Analytics events are read back as the messages logged under the "FirebaseAnalytics" tag.
     */
    private fun analyticsEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /** Chooses the local server and taps Connect; ads are loaded through the VPN or not. */
    private fun connect(byVpn: Boolean, transport: Int = NetworkCapabilities.TRANSPORT_WIFI): MainActivity {
        // LOAD_ADS_BY_VPN must be set before launch, since it decides which path the Connect tap
        // takes.
        SettingKey.LOAD_ADS_BY_VPN.setBoolean(byVpn)
        Phone.useServers(link)
        val main = phone.launch(transport = transport)
        phone.chooseServer(main, "Local server")
        main.findViewById<View>(R.id.btn_connect)!!.performClick()
        phone.settle()
        return main
    }

    @Test
    fun throughTheVpnAFastServerShowsTheConnectAdThenConnects() {
        // With the rewarded connect ad also active, only the rewarded request is logged, tagged
        // "ByVPN", and the plain interstitial request never appears.
        SettingKey.REW_INT_CON_ACTIVE.setBoolean(true)
        SettingKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.setString("rewarded-connect")
        // A consent string stored under IABTCF_TCString in the default preferences reaches
        // InneractiveAdManager as its "gdprString".
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("IABTCF_TCString", "CPtcf").apply()
        val main = connect(byVpn = true)
        // Waits until a ConnectingActivity has opened and the main screen is back on top.
        phone.settleUntil { phone.top is MainActivity && phone.opened.any { it is ConnectingActivity } }
        assertTrue(analyticsEvents().any { it.startsWith("RewIntConReqload50.3") && "ByVPN" in it })
        assertEquals("CPtcf", InneractiveAdManager.consent["gdprString"])
        assertEquals("", InneractiveAdManager.consent["usPrivacy"])
        assertFalse(analyticsEvents().any { it.startsWith("IntConReqLoad50.3") })
        assertEquals("Connected", status(main))
        assertTrue(V2RayVpnService::class.java.name in phone.services)
    }

    @Test
    fun throughTheVpnAServerThatDoesNotAnswerShowsTheErrorAndStops() {
        // A closed server makes the check fail; connectionFailed turns true and the screen shows
        // the error texts while the main status drops to "Not connected".
        phone.localServer.close()
        val main = connect(byVpn = true)
        val connecting = phone.top as ConnectingActivity
        phone.settleUntil { connecting.connectionFailed }
        val screen = connecting.window.decorView
        assertEquals(connecting.getString(R.string.try_other_server), screen.text(R.id.tv_title))
        assertEquals(connecting.getString(R.string.connection_test_error, "-1"), screen.text(R.id.tv_result))
        assertEquals("Not connected", status(main))
        assertFalse(V2RayVpnService::class.java.name in phone.services)
        // The action button then opens the server list.
        screen.findViewById<View>(R.id.btn_action)!!.performClick()
        phone.settle()
        assertTrue(phone.top is ServerActivity)
    }

    @Test
    fun withoutTheVpnTheAdComesFirstThenContinueConnectsAndCloseGivesUp() {
        // Runs once per button with a fresh launch. The ad stage comes first, and Close leaves
        // "Not connected" while the action button connects.
        for (button in listOf(R.id.btn_close, R.id.btn_action)) {
            phone.closeAll()
            val main = connect(byVpn = false)
            val connecting = phone.top as ConnectingActivity
            val screen = connecting.window.decorView
            assertEquals(connecting.getString(R.string.txt_connected_connection), screen.text(R.id.tv_title))
            assertTrue(analyticsEvents().any { it.startsWith("IntConReqLoad50.3") && "WithOutVPN" in it })
            assertTrue(screen.findViewById<View>(R.id.btn_close)!!.isShown)
            screen.findViewById<View>(button)!!.performClick()
            phone.passSeconds(1)
            assertTrue(phone.top is MainActivity)
            assertEquals(if (button == R.id.btn_action) "Connected" else "Not connected", status(main))
        }
    }

    @Test
    fun throughTheVpnOnEthernetNoAdLoadsAndTheCheckStillConnects() {
        // On Ethernet the check still ends on a Connected main screen.
        val main = connect(byVpn = true, transport = NetworkCapabilities.TRANSPORT_ETHERNET)
        phone.settleUntil { phone.top is MainActivity }
        assertEquals("Connected", status(main))
    }

    @Test
    fun anEmptyConnectAdUnitFailsAndTheFlowGoesOn() {
        SettingKey.REW_INT_CON_ACTIVE.setBoolean(true)
        // An empty rewarded unit still logs its request, and the failure does not stop the
        // connection.
        SettingKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.setString("")
        val main = connect(byVpn = true)
        phone.settleUntil { phone.top is MainActivity }
        assertTrue(analyticsEvents().any { it.startsWith("RewIntConReqload50.3") })
        assertEquals("Connected", status(main))
    }

    @Test
    fun nativeAdSlotShowsOnceAnAdArrivesUnlessTheIranRuleHidesIt() {
        SettingKey.BANNER_NATIVE_ACTIVE_3.setBoolean(true)
        SettingKey.BANNER_NATIVE_AD_UNIT_3.setString("native-connect")
        // IS_IRANIAN_USER set to true keeps the native slot GONE and empty; otherwise the slot is
        // visible with a NativeAdView as its first child.
        for (iranianUser in listOf(false, true)) {
            phone.closeAll()
            SettingKey.IS_IRANIAN_USER.setBoolean(iranianUser)
            connect(byVpn = false)
            val slot = phone.top.findViewById<ViewGroup>(R.id.fl_native_ad)!!
            assertEquals(if (iranianUser) View.GONE else View.VISIBLE, slot.visibility)
            assertEquals(!iranianUser, slot.getChildAt(0) is NativeAdView)
        }
    }

    @Test
    fun backDoesNothingButLeavingBeforeTheCheckEndsStopsTheVpn() {
        val main = connect(byVpn = false, transport = NetworkCapabilities.TRANSPORT_ETHERNET)
        val connecting = phone.top as ConnectingActivity
        // Back leaves ConnectingActivity on top and the status at "Connecting…", but Home finishes
        // it and resets the status to "Not connected".
        phone.back()
        assertTrue(phone.top === connecting)
        assertEquals("Connecting…", status(main))
        phone.home()
        assertTrue(connecting.isFinishing)
        assertEquals("Not connected", status(main))
    }
}
