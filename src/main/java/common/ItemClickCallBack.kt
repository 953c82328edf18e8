/*
 * Receives the tapped row's view and its adapter position.
 */
package common

import android.view.View

interface ItemClickCallBack {
    fun intentClickCallBack(view: View, position: Int)
}
