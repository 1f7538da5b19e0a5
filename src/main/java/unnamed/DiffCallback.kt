/*
 * Tells ListAdapter when two Anime rows are the same entry and when a row must be rebound.
 */
package unnamed

import androidx.recyclerview.widget.DiffUtil
import xyz.bralenix.animetv.model.Anime

/** Two entries are the same anime when they share source and link. */
class DiffCallback : DiffUtil.ItemCallback<Anime>() {
    override fun areItemsTheSame(oldItem: Anime, newItem: Anime): Boolean =
        oldItem.source == newItem.source && oldItem.link == newItem.link

    /**
     * Only these five fields are compared, so a change in any other field does not rebind the row.
     */
    override fun areContentsTheSame(oldItem: Anime, newItem: Anime): Boolean =
        oldItem.title == newItem.title && oldItem.thumbnail == newItem.thumbnail &&
            oldItem.status == newItem.status && oldItem.totalEpisodes == newItem.totalEpisodes &&
            oldItem.currentEpisode == newItem.currentEpisode
}
