/*
 * Four widgets that keep whatever typeface family they receive and only force its style at
 * construction. The defaulted attrs lets each one be built from layout XML or, as the server list
 * does, from code.
 */
package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView

/** The app's button and text views, each in the weight its name gives. */
class ButtonRegular(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    init {
        setTypeface(typeface, Typeface.NORMAL)
    }
}

class TextViewRegular(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        setTypeface(typeface, Typeface.NORMAL)
    }
}

class TextViewBold(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        setTypeface(typeface, Typeface.BOLD)
    }
}

class TextViewExtraBold(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        setTypeface(typeface, Typeface.BOLD)
        // Fake bold thickens the strokes drawn on top of the bold style, giving a heavier weight
        // than TextViewBold.
        paint.isFakeBoldText = true
    }
}
