// Stand-in for Tencent's MMKV (its native library cannot load here): the same key-value calls, kept
// in SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {
    fun decodeString(key: String): String? = preferences.getString(key, null)

    fun encode(key: String, value: String?): Boolean = preferences.edit().putString(key, value).commit()

    companion object {
        private var rootContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            rootContext = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV? = rootContext?.let { MMKV(it.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)) }
    }
}
