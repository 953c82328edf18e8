/*
 * Inflates dialog_cancel_connection unattached and finds its frame and its No and Yes buttons.
 * Each id must exist with its declared type, or inflate throws.
 */
package layouts

import android.view.LayoutInflater
import android.view.View
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular

/** The views of layout/dialog_cancel_connection. */
class CancelConnectionDialogBinding private constructor(val root: View) {
    val llDialogFrame: View = root.findViewById(R.id.ll_dialog_frame)!!
    val btnNo: ButtonRegular = root.findViewById(R.id.btn_no)!!
    val btnYes: ButtonRegular = root.findViewById(R.id.btn_yes)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            CancelConnectionDialogBinding(inflater.inflate(R.layout.dialog_cancel_connection, null))
    }
}
