// Stand-in for the Google Mobile Ads SDK's interstitial ad (an ad service, not rebuilt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdServer
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * The activity is ignored here; the SDK shows the ad over it.
     */
    fun show(activity: Activity) = AdServer.show(fullScreenContentCallback)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: InterstitialAdLoadCallback) =
            AdServer.answer(adUnitId, { callback.onAdLoaded(InterstitialAd()) }, { callback.onAdFailedToLoad(it) })
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
