// Stand-in for the Google Mobile Ads SDK's rewarded interstitial ad (an ad service, not rebuilt).
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdServer
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardItem

class RewardedInterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Unlike the real SDK, where the reward's amount and type come from the ad unit's settings,
     * this stub always grants 1 of type "reward".
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        AdServer.show(fullScreenContentCallback) { listener.onUserEarnedReward(RewardItem(1, "reward")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: RewardedInterstitialAdLoadCallback) =
            AdServer.answer(adUnitId, { callback.onAdLoaded(RewardedInterstitialAd()) }, { callback.onAdFailedToLoad(it) })
    }
}

abstract class RewardedInterstitialAdLoadCallback {
    open fun onAdLoaded(ad: RewardedInterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
