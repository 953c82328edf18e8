package databinding

import android.view.View
import android.widget.TextView
import com.capravpn.vpnpro.R

/** The views of layout/native_ad: the ad view and its asset views. */
class NativeAdBinding(val root: View) {
    val adMedia: View = root.findViewById(R.id.ad_media)!!
    val adHeadline: View = root.findViewById(R.id.ad_headline)!!
    val adBody: View = root.findViewById(R.id.ad_body)!!
    val adCallToAction: View = root.findViewById(R.id.ad_call_to_action)!!
    val adIcon: View = root.findViewById(R.id.ad_icon)!!
    val adPrice: TextView = root.findViewById(R.id.ad_price)!!
    val adStars: View = root.findViewById(R.id.ad_stars)!!
    val adStore: TextView = root.findViewById(R.id.ad_store)!!
    val adAdvertiser: View = root.findViewById(R.id.ad_advertiser)!!
}
