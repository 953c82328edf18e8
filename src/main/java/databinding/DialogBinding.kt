package databinding

import android.view.LayoutInflater
import android.view.View
import com.capravpn.vpnpro.R

/**
 * The main screen's three dialogs share one binding; each layout decides which of its views plays
 * each part (see how MainActivity uses them).
 */
class DialogBinding private constructor(val root: View) {
    val mainView: View = root.findViewById(R.id.main_view)!!
    val contentView: View = root.findViewById(R.id.content_view)!!
    val cancelView: View = root.findViewById(R.id.cancel_view)!!
    val actionView: View = root.findViewById(R.id.action_view)!!
    val extraView: View = root.findViewById(R.id.extra_view)!!
    val adLayout: NativeAdBinding by lazy { NativeAdBinding(root.findViewById(R.id.ad_layout)!!) }

    companion object {
        fun inflateTryOtherServer(inflater: LayoutInflater) =
            DialogBinding(inflater.inflate(R.layout.dialog_try_other_server, null))

        fun inflateDisconnect(inflater: LayoutInflater) = DialogBinding(inflater.inflate(R.layout.dialog_disconnect, null))

        fun inflateUpdate(inflater: LayoutInflater) = DialogBinding(inflater.inflate(R.layout.dialog_update, null))
    }
}
