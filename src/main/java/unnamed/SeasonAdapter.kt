/*
 * Shows each Anime season as a button in a RecyclerView, with a separate background for the
 * current season. Tapping a button opens DetailAnimeActivity for that season, unless it is already
 * the current one.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.view.DetailAnimeActivity

class SeasonAdapter(val seasons: List<Anime>) :
    RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {

    class SeasonViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes holder creation throw if the inflated item_season layout has no view with
         * this id.
         */
        val seasonView: Button = itemView.findViewById(xyz.bralenix.animetv.R.id.season)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season, parent, false)
        return SeasonViewHolder(view)
    }

    override fun getItemCount() = seasons.size

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        val season = seasons[position]
        holder.seasonView.text = season.title
        // Both backgrounds are set on every bind because holders are recycled. Setting only the
        // current one would leave its highlight on a reused button.
        holder.seasonView.background = ContextCompat.getDrawable(holder.seasonView.context,
            if (season.isCurrent) R.drawable.bg_season_current else R.drawable.bg_episode_normal)
        // The listener is replaced on each bind, so it captures the season now at this position
        // rather than one from an earlier bind.
        holder.seasonView.setOnClickListener { onSeasonClicked(season, holder, it) }
    }

    companion object {
        fun onSeasonClicked(season: Anime, holder: SeasonViewHolder, view: View) {
            // Clicking the season already being shown does nothing, so the same detail screen is
            // not launched on top of itself.
            if (season.isCurrent) return
            DetailAnimeActivity.launcher.launch(holder.seasonView.context, season)
        }
    }
}
