/*
 * Inflates dialog_update without a parent and fetches its frame, message and three buttons. A
 * missing id, or a view that is not the declared type, fails when inflate runs rather than at
 * first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular

/** The views of layout/dialog_update: mainView is the dialog's frame, extraView the Later button. */
class DialogUpdateBinding private constructor(val root: View) {
    val mainView: View = root.findViewById(R.id.main_view)!!
    val contentView: TextViewRegular = root.findViewById(R.id.content_view)!!
    val cancelView: ButtonRegular = root.findViewById(R.id.cancel_view)!!
    val actionView: ButtonRegular = root.findViewById(R.id.action_view)!!
    val extraView: ButtonRegular = root.findViewById(R.id.extra_view)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogUpdateBinding(inflater.inflate(R.layout.dialog_update, null))
    }
}
