// Stand-in for AndroidX RecyclerView (not served by the registries here): a vertical list showing one
// child per adapter item, with item-touch listeners that see every touch event.
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

open class RecyclerView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val touchListeners = ArrayList<OnItemTouchListener>()
    var layoutManager: LayoutManager? = null

    var adapter: Adapter<*>? = null
        set(value) {
            field = value
            value?.recyclerView = this
            // Every adapter change here rebuilds one child per item at once, with no recycling,
            // unlike RecyclerView, which binds only visible rows.
            populate()
        }

    init {
        orientation = VERTICAL
    }

    fun setHasFixedSize(hasFixedSize: Boolean) {}

    fun addOnItemTouchListener(listener: OnItemTouchListener) {
        touchListeners.add(listener)
    }

    fun findChildViewUnder(x: Float, y: Float): View? = (childCount - 1 downTo 0).map { getChildAt(it) }
        .firstOrNull { x >= it.left && x < it.right && y >= it.top && y < it.bottom }

    fun getChildAdapterPosition(child: View): Int = indexOfChild(child)

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Listeners here see every event and their result is ignored, unlike RecyclerView, where
        // an intercepting listener takes the gesture.
        touchListeners.forEach { it.onInterceptTouchEvent(this, event) }
        super.dispatchTouchEvent(event)
        return true
    }

    private fun bindAll(adapter: Adapter<ViewHolder>) {
        for (position in 0 until adapter.getItemCount()) {
            val holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position))
            adapter.onBindViewHolder(holder, position)
            addView(holder.itemView)
        }
    }

    internal fun populate() {
        removeAllViews()
        @Suppress("UNCHECKED_CAST")
        (adapter as Adapter<ViewHolder>?)?.let { bindAll(it) }
    }

    abstract class Adapter<VH : ViewHolder> {
        internal var recyclerView: RecyclerView? = null
        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        abstract fun getItemCount(): Int
        open fun getItemViewType(position: Int): Int = 0
        fun notifyDataSetChanged() {
            recyclerView?.populate()
        }
    }

    abstract class ViewHolder(val itemView: View)

    abstract class LayoutManager

    interface OnItemTouchListener {
        fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean
    }
}

class LinearLayoutManager(context: Context) : RecyclerView.LayoutManager()
