/*
 * Inflates dialog_disconnect unattached and fetches its buttons, a content view, a progress bar
 * and an embedded native ad layout, which must be a NativeAdView. Every id must exist in the
 * layout, or construction throws.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular

/** The views of layout/dialog_disconnect: mainView is the Disconnect button, actionView its progress. */
class DialogDisconnectBinding private constructor(val root: View) {
    val mainView: ButtonRegular = root.findViewById(R.id.main_view)!!
    val contentView: View = root.findViewById(R.id.content_view)!!
    val cancelView: ButtonRegular = root.findViewById(R.id.cancel_view)!!
    val actionView: ProgressBar = root.findViewById(R.id.action_view)!!
    val adLayout = NativeAdBinding(root.findViewById(R.id.ad_layout)!!)

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogDisconnectBinding(inflater.inflate(R.layout.dialog_disconnect, null))
    }
}
