// Stand-in for the IronSource SDK (an ad network, not rebuilt): it keeps the consent and metadata it is
// given and ignores the activity's lifecycle.
package com.ironsource.mediationsdk

import android.app.Activity

object IronSource {
    var consent: Boolean? = null
        private set
    val metaData = HashMap<String, String>()

    @JvmStatic
    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    @JvmStatic
    fun onResume(activity: Activity) {}

    @JvmStatic
    fun onPause(activity: Activity) {}
}
