package screens

import android.content.Intent
import android.view.View
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity

/**
 * The connection-check screen's buttons. Code 0, the main button: after a failed test it opens the
 * server list, otherwise it asks the main screen to connect. Code 1, close. Both close the screen.
 */
class ButtonClickListener(private val activity: ConnectingActivity, private val code: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (code == ConnectingActivity.DEFAULT_CODE) {
            if (activity.connectionFailed) {
                activity.startActivity(Intent(activity, ServerActivity::class.java))
            } else {
                // Set before finish, so the closing screen already knows the user chose to
                // connect.
                activity.connectedFinish = true
                activity.sendBroadcast(Intent("capravpnconnectV2rayBroadCastIntentFilter"))
            }
        }
        // Every click closes the screen, after any action.
        activity.finish()
    }
}
