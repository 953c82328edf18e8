package ads

import android.os.Bundle
import com.google.android.gms.ads.interstitial.InterstitialAd

/** Ad state shared by the screens: the AdColony popup flags and a ready interstitial. */
object SharedAds {
    var showPrePopup = false
    var showPostPopup = false
    var interstitialAd: InterstitialAd? = null

    /**
     * Built fresh on each call, so the bundle holds the flags as they are at that moment.
     */
    fun adColonyExtras(): Bundle = Bundle().apply {
        putBoolean("show_pre_popup", showPrePopup)
        putBoolean("show_post_popup", showPostPopup)
    }
}
