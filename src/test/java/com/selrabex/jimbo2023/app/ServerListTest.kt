/*
 * Checks the server list screen through Phone: each test launches the app under Robolectric,
 * settles it, then reads or clicks views by id. The rows come from servers.json in the app's asset
 * path, which the first test lets the app write and the others write before launch. The @After
 * method closes the app and Phone's local server socket.
 */
package com.selrabex.jimbo2023.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.AppSettings.SettingKey
import util.Utils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    /**
     * A new one per test, as JUnit makes a fresh instance of the class for each test method.
     */
    private val phone = Phone()
    private val serversFile get() = File(Utils.getAssetPath(phone.app), "servers.json")

    @After
    fun closeApp() = phone.shutDown()

    /**
     * Rows are location and server names in order; a row that is not a TextView makes the cast
     * throw.
     */
    private fun openServerList(main: MainActivity): List<String> {
        main.findViewById<View>(R.id.btn_servers)!!.performClick()
        phone.settle()
        val list = phone.top.findViewById<ViewGroup>(R.id.ll_servers)!!
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun serverListComesFromServersJsonInTheAssetPath() {
        val main = phone.launch()
        // The file appears only after the app has run, so this polls for it, up to 1000 rounds of
        // 10 ms.
        phone.settleUntil { serversFile.exists() }
        assertEquals(listOf("Germany", "Frankfurt 1", "Frankfurt 2", "Netherlands", "Amsterdam"), openServerList(main))

        // Closing first makes the relaunch build a new MainActivity that reads the replaced file.
        phone.closeAll()
        Phone.useServers("vless://id@localhost:1#Local")
        val relaunched = phone.launch()
        Thread.sleep(200)
        assertEquals(listOf("Local", "Local server"), openServerList(relaunched))
    }

    @Test
    fun choosingAServerShowsItOnTheMainScreenAndKeepsIt() {
        // A file URI the stubbed image load can read, so the flag's drawable changes once it has
        // loaded.
        val flag = File("src/main/res/drawable/ic_home.png").absoluteFile.toURI()
        File(Utils.getAssetPath(phone.app)).mkdirs()
        serversFile.writeText(
            """[{"name":"Germany","flagUrl":"$flag","servers":[
               {"name":"Frankfurt 1","address":"vless://a@de1.example:443#1"},
               {"name":"Frankfurt 2","address":"vless://a@de2.example:443#2"}]}]"""
        )
        val main = phone.launch()
        val flagView = main.findViewById<ImageView>(R.id.iv_country_flag)!!
        val defaultFlag = flagView.drawable
        phone.chooseServer(main, "Frankfurt 2")
        assertTrue(phone.top is MainActivity)
        assertEquals("Germany", main.findViewById<TextView>(R.id.tv_location_name)!!.text)
        assertEquals("Frankfurt 2", main.findViewById<TextView>(R.id.tv_server_name)!!.text)
        phone.settleUntil { flagView.drawable !== defaultFlag }
        assertTrue(SettingKey.SELECTED_LOCATION.getString()!!.contains("Germany"))
        // Frankfurt 2 is Germany's second server, so index 1.
        assertEquals(1, SettingKey.SELECTED_LOCATION_SERVER_INDEX.getInt())
        assertEquals("vless://a@de2.example:443#2", MMKV.defaultMMKV()!!.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun serversButtonDoesNothingWhileConnected() {
        SettingKey.CONNECTION_STATUS.setBoolean(false)
        SettingKey.SELECTED_LOCATION.setString(
            """{"name":"Germany","flagUrl":"file:///no-flag.png","servers":[{"name":"Frankfurt 1","address":"vless://a@b:1"}]}"""
        )
        val main = phone.launch()
        main.findViewById<View>(R.id.btn_servers)!!.performClick()
        phone.settle()
        assertTrue(phone.top is MainActivity)
    }

    @Test
    fun missingOrEmptyServersJsonGivesAnEmptyList() {
        val main = phone.launch()
        phone.settleUntil { serversFile.exists() }
        // null means no file and "[]" an empty array; each round must show ServerActivity with no
        // rows, then back out so the next round starts from MainActivity.
        for (contents in listOf(null, "[]")) {
            if (contents == null) serversFile.delete() else serversFile.writeText(contents)
            assertEquals(emptyList<String>(), openServerList(main))
            assertTrue(phone.top is ServerActivity)
            phone.back()
        }
    }
}
