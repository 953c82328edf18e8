// Stand-in for Material Components' Snackbar (not served by the registries here): a bar at the bottom
// of the view's window, showing its text.
package com.google.android.material.snackbar

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class Snackbar private constructor(private val parent: ViewGroup) {
    val view: TextView = TextView(parent.context).apply {
        setBackgroundColor(Color.DKGRAY)
        setTextColor(Color.WHITE)
    }
    var duration: Int = LENGTH_SHORT

    /**
     * Unlike Material's Snackbar, which hides itself once its duration ends, this stub ignores
     * duration, so the bar stays until dismiss().
     */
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
        fun make(view: View, text: CharSequence, duration: Int): Snackbar =
            Snackbar(view.rootView as ViewGroup).also {
                it.view.text = text
                it.duration = duration
            }
    }
}
