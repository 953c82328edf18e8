/*
 * Inflates activity_main, whose root must be a DrawerLayout, and fetches every view once at
 * construction. The three nested bindings wrap included layouts found by their container ids, so
 * their inner ids are searched only within those containers. A missing id throws a
 * NullPointerException and a view of another type throws a ClassCastException, both when inflate
 * runs.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold

/** The views of layout/activity_main that the main screen uses. */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * Top-level ids are searched over the whole tree, so an id repeated inside an included layout
     * resolves to the first match found.
     */
    val drawerMenu: View = root.findViewById(R.id.drawer_menu)!!
    val ivMenuBackground: ImageView = root.findViewById(R.id.iv_menu_background)!!
    val menuHeader = MenuHeaderBinding(root.findViewById(R.id.menu_header)!!)
    val rvMenu: RecyclerView = root.findViewById(R.id.rv_menu)!!
    /**
     * Several click targets are typed as plain View, so their widget type in the layout can change
     * freely.
     */
    val ivMenu: View = root.findViewById(R.id.iv_menu)!!
    val ivLogo: ImageView = root.findViewById(R.id.iv_logo)!!
    val btnLanguage: View = root.findViewById(R.id.btn_language)!!
    val tvVersion: TextView = root.findViewById(R.id.tv_version)!!
    val ivConnectionState: ImageView = root.findViewById(R.id.iv_connection_state)!!
    val ivConnecting: ImageView = root.findViewById(R.id.iv_connecting)!!
    val tvConnectionStatus: TextView = root.findViewById(R.id.tv_connection_status)!!
    val tvTimer: TextView = root.findViewById(R.id.tv_timer)!!
    val speedLayout = SpeedLayoutBinding(root.findViewById(R.id.speed_layout)!!)
    val btnStop: View = root.findViewById(R.id.btn_stop)!!
    val ivCountryFlag: ImageView = root.findViewById(R.id.iv_country_flag)!!
    val tvLocationName: TextView = root.findViewById(R.id.tv_location_name)!!
    val tvServerName: TextView = root.findViewById(R.id.tv_server_name)!!
    val btnConnect: View = root.findViewById(R.id.btn_connect)!!
    val btnServers: View = root.findViewById(R.id.btn_servers)!!
    val btnDisconnect: View = root.findViewById(R.id.btn_disconnect)!!
    val nativeAdContainer: View = root.findViewById(R.id.native_ad_container)!!
    /**
     * ad_layout must be a NativeAdView, the type NativeAdBinding requires.
     */
    val adLayout = NativeAdBinding(root.findViewById(R.id.ad_layout)!!)

    /**
     * Covers only the header's language and close controls.
     */
    class MenuHeaderBinding(val root: View) {
        val ivLanguage: View = root.findViewById(R.id.iv_language)!!
        val ivClose: View = root.findViewById(R.id.iv_close)!!
    }

    class SpeedLayoutBinding(val root: View) {
        val tvDownloadSpeed: TextViewBold = root.findViewById(R.id.tv_download_speed)!!
        val tvUploadSpeed: TextViewBold = root.findViewById(R.id.tv_upload_speed)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as DrawerLayout)
    }
}
