package screens

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.ui.ConnectingActivity

/** While the ad is up the screen is in an in-app flow; once it is gone, the check goes on. */
private fun ConnectingActivity.afterAd(goOn: () -> Unit) = object : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // Cleared before goOn, so the next step runs with no ad counted as showing.
        inAppFlow = false
        goOn()
    }

    // A failure to show continues in the same way, so a broken ad never stops the check.
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        inAppFlow = false
        goOn()
    }
}

private fun ConnectingActivity.showLoaded(ad: InterstitialAd, goOn: () -> Unit) {
    interstitialAd = ad
    ad.fullScreenContentCallback = afterAd(goOn)
    // Set before show, so the flag is already true when the ad covers the screen.
    inAppFlow = true
    showInterstitial()
}

private fun ConnectingActivity.showLoaded(ad: RewardedInterstitialAd, goOn: () -> Unit) {
    rewardedInterstitialAd = ad
    ad.fullScreenContentCallback = afterAd(goOn)
    inAppFlow = true
    // The activity is also the listener for the reward.
    ad.show(this, this)
}

/** The connect interstitial loaded through the VPN: then the ping result is judged. */
class VpnInterstitialCallback(private val activity: ConnectingActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) = activity.showLoaded(ad) { activity.handlePingResult() }
    /**
     * If the ad fails to load, the result is judged at once, with no ad.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) = activity.handlePingResult()
}

/** The connect rewarded interstitial loaded through the VPN: then the ping result is judged. */
class VpnRewardedInterstitialCallback(private val activity: ConnectingActivity) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedInterstitialAd) = activity.showLoaded(ad) { activity.handlePingResult() }
    override fun onAdFailedToLoad(adError: LoadAdError) = activity.handlePingResult()
}

/** The connect interstitial loaded without the VPN: then the connection is offered. */
class InterstitialCallback(private val activity: ConnectingActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) = activity.showLoaded(ad) { activity.showConnectedState() }
    /**
     * If the ad fails to load, the connection is offered at once.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) = activity.showConnectedState()
}

/** The connect rewarded interstitial loaded without the VPN: then the connection is offered. */
class RewardedInterstitialCallback(private val activity: ConnectingActivity) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedInterstitialAd) = activity.showLoaded(ad) { activity.showConnectedState() }
    override fun onAdFailedToLoad(adError: LoadAdError) = activity.showConnectedState()
}
