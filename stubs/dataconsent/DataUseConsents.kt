// Stand-in for Chartboost's data-use consents (an ad network, not rebuilt): it only keeps the consents it is given.
package dataconsent

import android.content.Context
import gdpr.GdprConsent

object DataUseConsents {
    val consents = ArrayList<GdprConsent>()

    @JvmStatic
    fun addDataUseConsent(context: Context, consent: GdprConsent) {
        consents.add(consent)
    }
}
