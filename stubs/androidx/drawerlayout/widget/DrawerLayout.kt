// Stand-in for AndroidX DrawerLayout (not served by the registries here): the drawer view is shown
// over the content when opened and hidden when closed.
package androidx.drawerlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DrawerLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun openDrawer(drawerView: View) {
        drawerView.visibility = View.VISIBLE
        drawerView.bringToFront()
    }

    fun closeDrawer(drawerView: View) {
        drawerView.visibility = View.GONE
    }
}
