// Stand-in for the InMobi SDK (an ad network, not rebuilt): the consent key the app names.
package com.inmobi.sdk

object InMobiSdk {
    const val IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available"
}
