package com.google.android.material.datepicker

import android.view.LayoutInflater
import android.view.View
import com.capravpn.vpnpro.R

/**
 * The connection-check screen's binding (layout/activity_connecting): a the root, b the native ad
 * slot, c close, d the main button, e the error image, f the progress, g the result line, h the title.
 */
class b_2 private constructor(val a: View) {
    val b: View = a.findViewById(R.id.fl_native_ad)!!
    val c: View = a.findViewById(R.id.btn_close)!!
    val d: View = a.findViewById(R.id.btn_action)!!
    val e: View = a.findViewById(R.id.iv_error)!!
    val f: View = a.findViewById(R.id.pb_checking)!!
    val g: View = a.findViewById(R.id.tv_result)!!
    val h: View = a.findViewById(R.id.tv_title)!!

    companion object {
        @JvmStatic
        fun a(inflater: LayoutInflater) = b_2(inflater.inflate(R.layout.activity_connecting, null))
    }
}
