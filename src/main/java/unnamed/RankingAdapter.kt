/*
 * Diffing list adapter for ranking rows: each bind fills an item_ranking row from the Anime at
 * that position. A tap opens the detail screen for that Anime and passes the thumbnail view along.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.view.DetailAnimeActivity

/** Ranking rows: place, thumbnail, title, details, views and episode progress or time. */
class RankingAdapter : ListAdapter<Anime, RankingAdapter.RankingViewHolder>(DiffCallback()) {

    class RankingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rank: TextView = itemView.findViewById(R.id.rank)!!
        val thumb: ImageView = itemView.findViewById(R.id.thumb)!!
        val title: TextView = itemView.findViewById(R.id.title)!!
        val detail: TextView = itemView.findViewById(R.id.detail)!!
        val views: TextView = itemView.findViewById(R.id.views)!!
        val episode: TextView = itemView.findViewById(R.id.episode)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder =
        RankingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ranking, parent, false))

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        val anime = getItem(position)
        // The place comes from the adapter position, so the list must already be in ranking order;
        // position 0 shows 1.
        holder.rank.text = (position + 1).toString()
        holder.thumb.loadImage(anime.thumbnail)
        holder.title.text = anime.title
        holder.detail.text = anime.filmDetail
        holder.views.text = anime.views
        // Movies show updateInfo; series show their progress, so 5 of 12 episodes reads "5/12".
        holder.episode.text = if (anime.isMovie) anime.updateInfo else "${anime.currentEpisode}/${anime.totalEpisodes}"
        holder.itemView.setOnClickListener {
            // Casts the row's context to Activity, so the list must be hosted in an activity
            // context.
            DetailAnimeActivity.start(holder.itemView.context as Activity, anime, holder.thumb)
        }
    }
}
