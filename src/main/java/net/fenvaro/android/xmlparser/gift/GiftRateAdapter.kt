/*
 * Binds up to max gifts into a RecyclerView and reports a tapped gift to the listener set on it.
 * Each row shows an icon and either the short description or the title. Icons come from AdLoader,
 * either at once from the cache or later through a callback.
 */
package net.fenvaro.android.xmlparser.gift

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.fenvaro.promotionsdk.R
import promotion.AdGift
import promotion.AdLoader
import promotion.AppUtils

/** The grid of gifts (at most max) shown once the app is rated. */
class GiftRateAdapter(
    private val context: Context,
    gifts: ArrayList<AdGift>?,
    private val layoutRes: Int,
    max: Int,
    private val showDescription: Boolean,
) : RecyclerView.Adapter<GiftRateAdapter.Holder>() {
    /**
     * A null list gives no rows. With 10 gifts and max 6, only the first 6 show. A negative max
     * makes take throw.
     */
    private val gifts = gifts.orEmpty().take(max)
    private var listener: OnGiftRateItemClickListener? = null

    fun interface OnGiftRateItemClickListener {
        fun onClick(gift: AdGift)
    }

    fun setOnGiftRateItemOnClickListener(listener: OnGiftRateItemClickListener) {
        this.listener = listener
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_gift_icon)
        val title: TextView = view.findViewById(R.id.tv_gift_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(layoutRes, parent, false))

    override fun getItemCount() = gifts.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val gift = gifts[position]
        holder.title.text = if (showDescription) gift.shortDescription else gift.title
        // The placeholder goes in first, so a recycled row never keeps the previous gift's icon
        // while this one loads.
        holder.icon.setImageResource(R.drawable.promotion_drawable_game_pic_load_failed)
        // A cached icon comes back at once and let sets it. A fetched icon arrives later and is
        // set only if the holder still sits at this position, so a reused row is not overwritten.
        AdLoader().loadIcon(AppUtils.iconCachePath, gift) { _, bitmap ->
            if (bitmap != null && holder.bindingAdapterPosition == position) holder.icon.setImageBitmap(bitmap)
        }?.let { holder.icon.setImageBitmap(it) }
        holder.itemView.setOnClickListener { listener?.onClick(gift) }
    }
}
