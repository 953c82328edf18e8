/*
 * Builds the list in code from servers.json, read once in onCreate: a bold heading for each
 * location, followed by one button for each of its servers. A tap stores the server's address
 * under SELECTED_SERVER, tells listeners to stop the proxy, then sends the choice and closes the
 * screen.
 */
package com.selrabex.jimbo2023.app.ui.servers

import android.os.Bundle
import android.widget.LinearLayout
import bus.PassServerData
import bus.RxBus
import bus.StopProxyService
import com.capravpn.vpnpro.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold
import com.tencent.mmkv.MMKV
import common.BaseActivity
import java.io.File
import logging.ErrorLogger
import util.Utils

/** Lists the locations and their servers from servers.json; choosing one hands it to the main screen. */
class ServerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server)
        val list = findViewById<LinearLayout>(R.id.ll_servers)!!
        for (location in readLocations()) {
            list.addView(TextViewBold(this).apply { text = location.name })
            location.servers.forEachIndexed { index, server ->
                list.addView(ButtonRegular(this).apply {
                    text = server.name
                    setOnClickListener { selectServer(location, index) }
                })
            }
        }
    }

    /**
     * Any failure, such as a missing file or malformed JSON, is logged and yields an empty list,
     * which leaves the screen blank. A null parse result, as for an empty file, becomes an empty
     * list too.
     */
    private fun readLocations(): List<LocationModel> = try {
        val file = File(Utils.getAssetPath(this), "servers.json")
        Gson().fromJson<List<LocationModel>>(file.readText(), object : TypeToken<List<LocationModel>>() {}.type)
            .orEmpty()
    } catch (e: Exception) {
        ErrorLogger.log("ServerActivity", "readLocations", e, "servers.json")
        emptyList()
    }

    private fun selectServer(location: LocationModel, serverIndex: Int) {
        // Written first so that the VPN service, which reads this key on its next start, picks up
        // the new server.
        MMKV.defaultMMKV()?.encode("SELECTED_SERVER", location.servers[serverIndex].address)
        // Published before the choice so that subscribers see the stop first.
        RxBus.publish(StopProxyService())
        RxBus.publish(PassServerData(location, serverIndex))
        finish()
    }
}
