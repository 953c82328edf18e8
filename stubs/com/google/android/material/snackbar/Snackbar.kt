// Stand-in for Material Components' Snackbar (not served by the registries here): a bar at the bottom
// of the view's window, under the name the app's code calls it by.
package com.google.android.material.snackbar

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class Snackbar private constructor(private val parent: ViewGroup) {
    val view: View = View(parent.context).apply { setBackgroundColor(Color.DKGRAY) }
    var duration: Int = LENGTH_SHORT

    fun show() {
        if (view.parent == null) {
            val height = (48 * parent.resources.displayMetrics.density).toInt()
            parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
        }
    }

    fun dismiss() {
        parent.removeView(view)
    }

    companion object {
        const val LENGTH_INDEFINITE = -2
        const val LENGTH_SHORT = -1

        @JvmStatic
        fun k(view: View?): Snackbar = Snackbar(view!!.rootView as ViewGroup)
    }
}
