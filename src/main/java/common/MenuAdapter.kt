/*
 * Shows a fixed list of drawer entries; each row is inflated from item_menu and gets its icon
 * resource and title on bind. Binding attaches no click handler, so taps need a separate touch
 * listener on the list.
 */
package common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.capravpn.vpnpro.R
import menu.DrawerMenuItem

/** The drawer's items, each an icon and a title. */
class MenuAdapter(private val items: List<DrawerMenuItem>) : RecyclerView.Adapter<MenuAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_menu_icon)!!
        val title: TextView = itemView.findViewById(R.id.tv_menu_title)!!
    }

    /**
     * Inflated against the parent but not attached, since RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.icon.setImageResource(items[position].icon)
        holder.title.text = items[position].title
    }

    override fun getItemCount() = items.size
}
