// Stand-in for the AdColony mediation adapter (an ad network, not rebuilt): it only keeps the privacy
// settings it is given.
package com.google.ads.mediation.adcolony

class AdColonyMediationAdapter {
    class AppOptions {
        val privacyFrameworks = HashMap<String, Boolean>()
        val appliedConsents = HashSet<String>()

        fun setPrivacyFrameworkRequired(framework: String, required: Boolean) = apply { privacyFrameworks[framework] = required }
        fun applyPrivacyConsent(framework: String) = apply { appliedConsents.add(framework) }
    }

    companion object {
        private val appOptions = AppOptions()

        @JvmStatic
        fun getAppOptions() = appOptions
    }
}
