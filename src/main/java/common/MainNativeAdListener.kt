/*
 * Sends each load failure, load, click and impression of the native ad as its own Firebase event.
 * Every event carries the same label and a detail string, which is empty except on failure.
 * Logging goes through App.appContext, so it needs the application to be created first.
 */
package common

import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.app.App
import text.TextHelper

/** Logs the main page's native banner events to Firebase Analytics with the label NativeBanner. */
class MainNativeAdListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // Domain, code and message together identify why the load failed.
        val errorText = "domain: ${loadAdError.domain}, code: ${loadAdError.code}, message: ${loadAdError.message}"
        log("NatMainAdFailedToLoad50.3", TextHelper.combine("", errorText, "detail"))
    }

    override fun onAdLoaded() = log("NatMainAdLoaded50.3", "")

    override fun onAdClicked() = log("NatMainAdClicked50.3", "")

    override fun onAdImpression() = log("NatMainAdImpression50.3", "")

    private fun log(event: String, detail: String) {
        val bundle = Bundle()
        bundle.putString("label", "NativeBanner")
        bundle.putString("detail", detail)
        FirebaseAnalytics.getInstance(App.appContext).logEvent(event, bundle)
    }
}
