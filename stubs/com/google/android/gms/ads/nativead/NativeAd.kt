// Stand-in for the Google Mobile Ads SDK's native ads (an ad service, not rebuilt): a blank ad with no
// assets, and the view that holds one.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.VideoOptions

/**
 * Every asset here is fixed at null, unlike the SDK, which fills them from the loaded ad.
 */
class NativeAd {
    val headline: String? = null
    val body: String? = null
    val callToAction: String? = null
    val icon: Image? = null
    val price: String? = null
    val store: String? = null
    val starRating: Double? = null
    val advertiser: String? = null
    val mediaContent: MediaContent? = null
    fun destroy() {}

    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor(val videoOptions: VideoOptions?) {
    class Builder {
        private var videoOptions: VideoOptions? = null
        fun setVideoOptions(options: VideoOptions) = apply { videoOptions = options }
        fun build() = NativeAdOptions(videoOptions)
    }
}

class MediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var mediaContent: MediaContent? = null

    fun setMediaContent(content: MediaContent?) {
        mediaContent = content
    }
}

class NativeAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    private var nativeAd: NativeAd? = null

    /**
     * Only stores the ad; the SDK also registers the asset views for clicks and impressions.
     */
    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }
}
