/*
 * Shows Anime items in a RecyclerView. submitList drops entries that are not available before the
 * ListAdapter diffs them with DiffCallback. Each row is bound with its thumbnail, its title and
 * either a status or an episode line. Tapping a row opens the detail screen and passes the
 * thumbnail view along.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.view.DetailAnimeActivity

class AnimeAdapter : ListAdapter<Anime, AnimeAdapter.AnimeViewHolder>(DiffCallback()) {
    private val tag: String = AnimeAdapter::class.java.simpleName
    /**
     * Builds a new list of the entries whose isAvailable is true, in their original order, and
     * leaves the caller's list unchanged.
     */
    private fun filterAvailable(animes: List<Anime?>?): List<Anime> {
        val list: MutableList<Anime> = ArrayList()
        for (e in animes!!) {
            if (e!!.isAvailable) list.add(e)
        }
        return list
    }

    public override fun onBindViewHolder(animeViewHolder: AnimeViewHolder, position: Int) {
        val anime = getItem(position)
        animeViewHolder.thumb.loadImage(anime!!.thumbnail)
        animeViewHolder.title.setText(anime.title)
        if (anime.hasStatus) {
            animeViewHolder.episode.setText(anime.status)
        } else {
            // Used only when there is no status. If totalEpisodes is empty or "???", the line
            // shows the "Tập " prefix and the current episode. Otherwise it shows a fraction, so
            // current 5 with total "12" shows "5/12".
            if (anime.totalEpisodes!!.isEmpty() || anime.totalEpisodes == "???") {
                animeViewHolder.episode.setText("Tập " + anime.currentEpisode)
            } else {
                animeViewHolder.episode.setText("${anime.currentEpisode}/${anime.totalEpisodes}")
            }
        }
        // The row's context is cast to Activity, so the list must be hosted directly in an
        // Activity.
        animeViewHolder.root.setOnClickListener { DetailAnimeActivity.start(animeViewHolder.root.context as Activity, anime, animeViewHolder.thumb) }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeViewHolder {
        // attachToRoot is false, so the RecyclerView adds the row itself while parent still
        // supplies the layout params.
        return AnimeViewHolder(LayoutInflater.from(parent.context)!!
            .inflate(R.layout.item_anime, parent, false))
    }

    public override fun submitList(list: List<Anime>?) {
        super.submitList(filterAvailable(list))
    }

    class AnimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: View
        val thumb: ImageView
        val episode: TextView
        val title: TextView
        private val score: TextView

        init {
            root = itemView.findViewById<LinearLayout>(xyz.bralenix.animetv.R.id.root)!!
            thumb = itemView.findViewById(xyz.bralenix.animetv.R.id.thumb)!!
            episode = itemView.findViewById(xyz.bralenix.animetv.R.id.episode)!!
            title = itemView.findViewById(xyz.bralenix.animetv.R.id.title)!!
            score = itemView.findViewById(xyz.bralenix.animetv.R.id.score)!!
            // The score view is looked up but always hidden, and no binding sets it.
            score.setVisibility(View.GONE)
        }
    }
}
