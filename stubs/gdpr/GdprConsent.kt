// Stand-in for Chartboost's GDPR consent (an ad network, not rebuilt).
package gdpr

class GdprConsent(val level: Level) {
    enum class Level { NON_BEHAVIORAL, BEHAVIORAL }
}
