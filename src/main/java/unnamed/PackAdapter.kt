/*
 * Binds a fixed list of packs into item_pack rows and reports a tapped pack to the listener set
 * last. Each bind fills the text fields and hides empty discount and alert labels. It takes the
 * icon from a drawable resource of that name, or else loads it as an image.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.bralenix.animetv.view.VipPack
import xyz.kicu.animevsub.R

/**
 * The VIP or donation packs: title, price, discount and alert (hidden when empty) and the icon.
 */
internal class PackAdapter(private val packs: List<VipPack>) : RecyclerView.Adapter<PackAdapter.Holder>() {
    /**
     * Null until setOnItemClickListener is called; taps before then do nothing.
     */
    private var onItemClick: ((VipPack) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById<ImageView>(R.id.packIcon)!!
        val title: TextView = view.findViewById<TextView>(R.id.packTitle)!!
        val price: TextView = view.findViewById<TextView>(R.id.packPrice)!!
        val discount: TextView = view.findViewById<TextView>(R.id.packDiscount)!!
        val alert: TextView = view.findViewById<TextView>(R.id.packAlert)!!
    }

    fun setOnItemClickListener(listener: (VipPack) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_pack, parent, false))
    }

    override fun getItemCount(): Int = packs.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val pack = packs[position]
        holder.title.text = pack.title
        holder.price.text = pack.price
        holder.discount.text = pack.discount
        // Visibility is set on both branches because holders are recycled, so a label left GONE by
        // an earlier pack must become visible again.
        holder.discount.visibility = if (pack.discount.isEmpty()) View.GONE else View.VISIBLE
        holder.alert.text = pack.alert
        holder.alert.visibility = if (pack.alert.isEmpty()) View.GONE else View.VISIBLE
        // The icon is a drawable's name or an image URL.
        val context = holder.icon.context
        // getIdentifier returns 0 when no drawable has this name, for example when the icon is a
        // URL, and that sends the icon to the image loader.
        val iconRes = context.resources.getIdentifier(pack.icon, "drawable", context.packageName)
        if (iconRes != 0) {
            holder.icon.setImageResource(iconRes)
        } else if (pack.icon.isNotEmpty()) {
            holder.icon.loadImage(pack.icon)
        }
        holder.itemView.setOnClickListener { onItemClick?.invoke(pack) }
    }
}
