// Stand-in for the Google Mobile Ads SDK's ad request (an ad service, not rebuilt).
package com.google.android.gms.ads.admanager

import android.os.Bundle

class AdManagerAdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) = apply { networkExtras[adapterClass] = extras }
        fun build() = AdManagerAdRequest(networkExtras)
    }
}
