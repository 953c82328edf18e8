// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a load answers on the main
// looper with a plain blank ad for a non-empty ad unit id and fails for an empty one; a shown ad
// reports that it was shown, then that it was dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

internal object AdServer {
    fun answer(adUnitId: String, onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            // Any non-empty ad unit id loads here with no network request, unlike the SDK.
            if (adUnitId.isNotEmpty()) onLoaded()
            else onFailed(LoadAdError(1, "Invalid ad unit id", "com.google.android.gms.ads"))
        }
    }

    fun show(callback: FullScreenContentCallback?, reward: (() -> Unit)? = null) {
        // Shown, any reward and dismissed arrive here in one post with no ad screen, unlike the
        // SDK, which opens a full-screen activity.
        Handler(Looper.getMainLooper()).post {
            Log.i("Ads", "full-screen ad shown")
            callback?.onAdShowedFullScreenContent()
            reward?.invoke()
            callback?.onAdDismissedFullScreenContent()
        }
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdImpression() {}
    open fun onAdSwipeGestureClicked() {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

class MediaContent(val videoController: VideoController?) {
    /**
     * Always false here; the SDK reports whether the ad has video.
     */
    fun hasVideoContent() = false
}

class VideoController {
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}

class VideoOptions private constructor(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true
        fun setStartMuted(muted: Boolean) = apply { startMuted = muted }
        fun build() = VideoOptions(startMuted)
    }
}

class AdLoader private constructor(private val builder: Builder) {
    fun loadAd(request: AdManagerAdRequest) {
        AdServer.answer(builder.adUnitId, {
            builder.nativeAdListener?.onNativeAdLoaded(NativeAd())
            builder.adListener?.onAdLoaded()
        }, { builder.adListener?.onAdFailedToLoad(it) })
    }

    class Builder(context: Context, internal val adUnitId: String) {
        internal var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        internal var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeAdListener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(this)
    }
}
