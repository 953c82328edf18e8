// Stand-in for Tapjoy's privacy policy (an ad network, not rebuilt): it only keeps what was applied.
package privacy

object PrivacyPolicyProvider {
    private val policy = Policy()

    @JvmStatic
    fun getPolicy() = policy

    class Policy {
        var gdprApplied = false
        var userConsentApplied = false
        var consentAgeApplied = false

        fun applyGdpr() {
            gdprApplied = true
        }

        fun applyUserConsent() {
            userConsentApplied = true
        }

        fun applyConsentAge() {
            consentAgeApplied = true
        }
    }
}
