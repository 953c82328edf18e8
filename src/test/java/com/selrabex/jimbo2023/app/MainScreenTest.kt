/*
 * Checks the screen a plain launch opens: "Not connected" status, the "Connect to server"
 * placeholder where a location name goes, and a version text ending in 50.3. It also checks
 * visible Connect and Servers buttons with their labels, the default disconnected art and a timer
 * that is GONE rather than just empty.
 */
package com.selrabex.jimbo2023.app

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.capravpn.vpnpro.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val phone = Phone()

    @After
    fun closeApp() = phone.shutDown()

    @Test
    fun launcherOpensTheDisconnectedMainScreen() {
        val main = phone.launch()
        assertEquals("Not connected", main.findViewById<TextView>(R.id.tv_connection_status)!!.text)
        assertEquals("Connect to server", main.findViewById<TextView>(R.id.tv_location_name)!!.text)
        assertTrue(main.findViewById<TextView>(R.id.tv_version)!!.text.endsWith("50.3"))
        for ((id, text) in listOf(R.id.btn_connect to "Connect", R.id.btn_servers to "Servers")) {
            val button = main.findViewById<TextView>(id)!!
            assertTrue(button.isShown)
            assertEquals(text, button.text)
        }
        val state = main.findViewById<ImageView>(R.id.iv_connection_state)!!
        assertTrue(state.isShown)
        assertEquals(R.drawable.ic_disconnected, shadowOf(state.drawable).createdFromResId)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_timer)!!.visibility)
    }
}
