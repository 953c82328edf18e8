// Stand-in for Unity Ads' MetaData (an ad network, not rebuilt): committed values are kept per process.
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(context: Context) {
    private val values = HashMap<String, Any>()

    operator fun set(key: String, value: Any) {
        values[key] = value
    }

    fun commit() {
        committed.putAll(values)
    }

    companion object {
        val committed = HashMap<String, Any>()
    }
}
