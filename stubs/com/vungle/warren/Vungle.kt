// Stand-in for the Vungle SDK (an ad network, not rebuilt): it only keeps the consent it is given.
package com.vungle.warren

object Vungle {
    var consentStatus: Consent? = null
        private set
    var ccpaStatus: Consent? = null
        private set

    @JvmStatic
    fun updateConsentStatus(status: Consent, consentMessageVersion: String) {
        consentStatus = status
    }

    @JvmStatic
    fun updateCCPAStatus(status: Consent) {
        ccpaStatus = status
    }

    enum class Consent { OPTED_IN, OPTED_OUT }
}
