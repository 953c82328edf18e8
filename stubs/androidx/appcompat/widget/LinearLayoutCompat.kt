// Stand-in for AndroidX AppCompat's LinearLayoutCompat (not served by the registries here).
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

open class LinearLayoutCompat(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
