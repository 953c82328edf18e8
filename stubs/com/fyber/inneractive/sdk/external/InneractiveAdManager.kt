// Stand-in for Fyber's InneractiveAdManager (an ad network, not rebuilt): it only keeps the consent it is given.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    val consent = HashMap<String, Any>()

    @JvmStatic
    fun setGdprConsent(gdprConsent: Boolean) {
        consent["gdpr"] = gdprConsent
    }

    @JvmStatic
    fun setGdprConsentString(gdprConsentString: String) {
        consent["gdprString"] = gdprConsentString
    }

    @JvmStatic
    fun setUSPrivacyString(usPrivacyString: String) {
        consent["usPrivacy"] = usPrivacyString
    }
}
