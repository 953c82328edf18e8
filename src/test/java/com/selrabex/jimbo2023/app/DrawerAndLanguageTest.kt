/*
 * Robolectric tests of the main screen's side drawer and its language choice. Drawer items are
 * tapped with touch events dispatched to the RecyclerView, and phone.external collects the intents
 * each tap sends out. Language is chosen from an AlertDialog list. Its effect is read from
 * App.languageCode and from the resource id of the connection-state drawable, which has a Persian
 * variant.
 */
package com.selrabex.jimbo2023.app

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import settings.AppSettings.SettingKey

@RunWith(RobolectricTestRunner::class)
class DrawerAndLanguageTest {
    private val phone = Phone()

    @After
    fun closeApp() = phone.shutDown()

    /**
     * Reads phone.top on every access, so it follows the new MainActivity after a relaunch.
     */
    private val main get() = phone.top as MainActivity
    private val drawer get() = main.findViewById<View>(R.id.drawer_menu)!!

    /** Taps the drawer's item at [position] with a finger, down and up. */
    private fun tapMenuItem(position: Int) {
        val list = main.findViewById<RecyclerView>(R.id.rv_menu)!!
        val item = list.getChildAt(position)
        // Touches the middle of the item; an item with left 0 and width 200 gives x = 100.
        val x = (item.left + item.width / 2).toFloat()
        val y = (item.top + item.height / 2).toFloat()
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN and UP land at the same point, with an event time 50 ms after the down time.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, action, x, y, 0))
        }
        phone.passSeconds(1)
    }

    /**
     * Gives the resource id the state image's drawable was loaded from, which tells the language
     * variant apart.
     */
    private fun connectionStateArt() = shadowOf(main.findViewById<ImageView>(R.id.iv_connection_state)!!.drawable).createdFromResId

    @Test
    fun drawerItemsDoWhatTheySayAndTheDrawerCloses() {
        SettingKey.ABOUT_LINK.setString("https://about.example/")
        SettingKey.GOOGLE_PLAY_LINK.setString("https://store.example/capra")
        phone.launch()
        main.findViewById<View>(R.id.iv_menu)!!.performClick()
        phone.settle()
        assertTrue(drawer.isShown)
        val list = main.findViewById<RecyclerView>(R.id.rv_menu)!!
        val items = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(
            listOf("Home", "Servers", "Privacy policy", "Share to friends", "About us"),
            items.map { it.findViewById<TextView>(R.id.tv_menu_title)!!.text.toString() }
        )
        assertEquals(
            listOf(R.drawable.ic_home, R.drawable.ic_servers, R.drawable.ic_privacy, R.drawable.ic_share, R.drawable.ic_about),
            items.map { shadowOf(it.findViewById<ImageView>(R.id.iv_menu_icon)!!.drawable).createdFromResId }
        )

        // One check per drawer item in order. Home sends nothing out, and Servers opens
        // ServerActivity, which back closes again. The other items send out a fixed privacy URL, a
        // chooser whose shared text ends with GOOGLE_PLAY_LINK, and ABOUT_LINK.
        val expected = listOf<(Intent?) -> Unit>(
            { assertEquals(null, it) },
            { assertTrue(phone.top is ServerActivity); phone.back() },
            { assertEquals("http://vpn-site.example/privacy.html", it!!.dataString) },
            {
                assertEquals(Intent.ACTION_CHOOSER, it!!.action)
                val text = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
                assertTrue(text.endsWith("https://store.example/capra"))
            },
            { assertEquals("https://about.example/", it!!.dataString) },
        )
        // external is cleared before each tap, so singleOrNull yields this tap's single intent, or
        // null when nothing was sent.
        expected.forEachIndexed { position, check ->
            phone.external.clear()
            main.findViewById<View>(R.id.iv_menu)!!.performClick()
            phone.settle()
            tapMenuItem(position)
            check(phone.external.singleOrNull())
            assertFalse(drawer.isShown)
        }
    }

    @Test
    fun languageChosenInTheDrawerChangesTheScreenAndHoldsAfterARelaunch() {
        phone.launch()
        // Each triple is the dialog position, the expected code and the expected art; "fa" runs
        // first, and "en" after it sets the language back.
        for ((choice, code, art) in listOf(Triple(1, "fa", R.drawable.ic_disconnected_fa), Triple(0, "en", R.drawable.ic_disconnected))) {
            main.findViewById<View>(R.id.iv_menu)!!.performClick()
            main.findViewById<View>(R.id.iv_language)!!.performClick()
            phone.settle()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
            phone.settle()
            assertEquals(code, App.languageCode)
            assertEquals(art, connectionStateArt())
            // After a relaunch the art stays the same, so the choice outlasts the activity.
            phone.closeAll()
            phone.launch()
            assertEquals(art, connectionStateArt())
        }
    }

    @Test
    fun chooserAtLaunchUsesTheSameLanguageChoice() {
        // These two settings make the language chooser appear at launch.
        SettingKey.LANGUAGE_SELECTED.setBoolean(true)
        SettingKey.IS_IRANIAN_USER.setBoolean(true)
        phone.launch()
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(chooser.isShowing)
        shadowOf(chooser).clickOnItem(1)
        phone.settle()
        assertEquals("fa", App.languageCode)
        assertEquals(R.drawable.ic_disconnected_fa, connectionStateArt())
        // The chooser is still the latest dialog, so picking a language opens no further dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === chooser)
    }
}
