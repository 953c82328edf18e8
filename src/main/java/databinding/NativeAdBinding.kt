/*
 * Wraps a NativeAdView that already exists inside another layout and finds its nine asset views.
 * It only looks them up: registering them with the ad view and filling them from a loaded ad is
 * left to the caller. A missing id throws here.
 */
package databinding

import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.capravpn.vpnpro.R
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView

/** The views of layout/native_ad: the ad view and its asset views. */
class NativeAdBinding(val root: NativeAdView) {
    val adMedia: MediaView = root.findViewById(R.id.ad_media)!!
    val adHeadline: TextView = root.findViewById(R.id.ad_headline)!!
    val adBody: TextView = root.findViewById(R.id.ad_body)!!
    val adCallToAction: Button = root.findViewById(R.id.ad_call_to_action)!!
    val adIcon: ImageView = root.findViewById(R.id.ad_icon)!!
    val adPrice: TextView = root.findViewById(R.id.ad_price)!!
    val adStars: RatingBar = root.findViewById(R.id.ad_stars)!!
    val adStore: TextView = root.findViewById(R.id.ad_store)!!
    val adAdvertiser: TextView = root.findViewById(R.id.ad_advertiser)!!
}
