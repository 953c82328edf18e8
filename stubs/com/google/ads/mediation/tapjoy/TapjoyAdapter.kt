// Stand-in for the Tapjoy mediation adapter (an ad network, not rebuilt): the adapter named as the key
// of its extras, and the builder of those extras.
package com.google.ads.mediation.tapjoy

import android.os.Bundle

class TapjoyAdapter {
    class TapjoyExtrasBundleBuilder {
        private var debug = false
        fun setDebug(enabled: Boolean) = apply { debug = enabled }
        fun build() = Bundle().apply { putBoolean("enable_debug", debug) }
    }
}
