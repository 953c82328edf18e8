/*
 * Feeds each touch to a detector that flags only a completed single tap. When a tap lands on a
 * row, the callback gets the row and its position and the event is consumed; otherwise the list
 * handles the event normally.
 */
package common

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/** Calls back with the item under a single tap and its position. */
class RecyclerItemClickListener(context: Context, private val callback: ItemClickCallBack) :
    RecyclerView.OnItemTouchListener {
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent) = true
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            callback.intentClickCallBack(child, rv.getChildAdapterPosition(child))
            return true
        }
        return false
    }
}
