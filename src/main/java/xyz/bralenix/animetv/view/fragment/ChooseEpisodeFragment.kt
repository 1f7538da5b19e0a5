/*
 * Lists an anime's episodes in a plain RecyclerView and marks the one whose url matches the last
 * watched url stored in AnimeDatabase. newInstance puts the anime into the arguments, and
 * onCreateView reads it back before any row binds. refresh rereads the stored url and redraws
 * every row. It runs on each onStart and on each CHANGED_CURRENT_EPISODE event that arrives
 * between onStart and onStop, while the fragment is registered with EventBus. A tap passes the row
 * position to the activity if the activity implements OnChangedEpisodeListener; otherwise the tap
 * does nothing.
 */
package xyz.bralenix.animetv.view.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.AnimeDatabase
import unnamed.dp
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.bus.BusEvent
import xyz.bralenix.animetv.model.Anime

/**
 * The player's episode drawer: the anime's episodes, the last watched one highlighted. A click
 * tells the hosting activity, an OnChangedEpisodeListener, which episode to play.
 */
class ChooseEpisodeFragment : Fragment() {

    /**
     * Implemented by the hosting activity; episodePosition is an index into anime.episodes.
     */
    interface OnChangedEpisodeListener {
        fun onChangedEpisode(episodePosition: Int)
    }

    companion object {
        /**
         * Create the fragment through this rather than the bare constructor, because onCreateView
         * requires the "anime" argument and its !! fails without it.
         */
        fun newInstance(anime: Anime): ChooseEpisodeFragment {
            val fragment = ChooseEpisodeFragment()
            fragment.arguments = Bundle().apply { putParcelable("anime", anime) }
            return fragment
        }
    }

    private lateinit var anime: Anime
    private var lastEpisodeUrl = ""
    private val adapter = EpisodeAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        anime = requireArguments().getParcelable("anime")!!
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        return list
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop pairs the two calls, so no event reaches a
        // stopped fragment. The refresh right after picks up any change made while the fragment
        // was stopped.
        EventBus.getDefault().register(this)
        refresh()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBusEvent(event: BusEvent) {
        if (event == BusEvent.CHANGED_CURRENT_EPISODE) refresh()
    }

    private fun refresh() {
        lastEpisodeUrl = AnimeDatabase.getInstance(requireContext()).getLastEpisodeUrl(anime.id)
        // A full redraw, because the previously highlighted row is not tracked and both the old
        // and the new row must change.
        adapter.notifyDataSetChanged()
    }

    inner class EpisodeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = TextView(parent.context)
            val padding = parent.dp(12).toInt()
            view.setPadding(padding, padding, padding, padding)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // An anonymous holder is enough, since the row is the TextView itself and
            // onBindViewHolder casts itemView back.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount(): Int = anime.episodes.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val episode = anime.episodes[position]
            val view = holder.itemView as TextView
            // The highlight compares urls, not positions, so every episode whose url equals the
            // stored one is marked.
            val current = episode.url == lastEpisodeUrl
            view.text = getString(R.string.episode) + " " + episode.title
            view.setTextColor(if (current) Color.parseColor("#FFB74D") else Color.WHITE)
            view.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
            // The position is read when the click happens rather than captured at bind, so a
            // reused or moved holder reports its current row; during a pending change it can be
            // NO_POSITION (-1).
            view.setOnClickListener {
                (activity as? OnChangedEpisodeListener)?.onChangedEpisode(holder.bindingAdapterPosition)
            }
        }
    }
}
