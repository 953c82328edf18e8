/*
 * Inflates activity_connecting without a parent, so the root's layout params are dropped and the
 * caller must attach it. Every view is looked up once. The root must be a LinearLayoutCompat and
 * each id must be present with its declared type, or construction throws.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.LinearLayoutCompat
import com.capravpn.vpnpro.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewExtraBold
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular

/** The views of layout/activity_connecting that the connection-check screen uses. */
class ActivityConnectingBinding private constructor(val root: LinearLayoutCompat) {
    val flNativeAd: FrameLayout = root.findViewById(R.id.fl_native_ad)!!
    val btnClose: ImageButton = root.findViewById(R.id.btn_close)!!
    val btnAction: ButtonRegular = root.findViewById(R.id.btn_action)!!
    val ivError: ImageView = root.findViewById(R.id.iv_error)!!
    val pbChecking: ProgressBar = root.findViewById(R.id.pb_checking)!!
    val tvResult: TextViewRegular = root.findViewById(R.id.tv_result)!!
    val tvTitle: TextViewExtraBold = root.findViewById(R.id.tv_title)!!

    companion object {
        /**
         * The private constructor leaves this as the only way to get an instance.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityConnectingBinding(inflater.inflate(R.layout.activity_connecting, null) as LinearLayoutCompat)
    }
}
