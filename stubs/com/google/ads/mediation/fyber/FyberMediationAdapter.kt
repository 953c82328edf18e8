// Stand-in for the Fyber mediation adapter (an ad network, not rebuilt): named only as the key of its extras.
package com.google.ads.mediation.fyber

class FyberMediationAdapter
