// Stand-in for the InMobi mediation adapter (an ad network, not rebuilt): the adapter named as the key
// of its extras, and the consent it keeps.
package com.google.ads.mediation.inmobi

import org.json.JSONObject

class InMobiAdapter

object InMobiConsent {
    var consent: JSONObject? = null
        private set

    @JvmStatic
    fun updateGDPRConsent(consentObject: JSONObject) {
        consent = consentObject
    }
}
