/*
 * Shows one title and loads its full details and episodes away from the main thread. onCreate
 * takes the Anime from the intent and shows what it already holds. It then asks the source's
 * loader to resolve the title and fill its episodes on an io thread. The result replaces anime and
 * drives showInfo, showEpisodes and loadSeasons in that order, so the seasons are fetched for the
 * resolved title. Every subscription is collected in one CompositeDisposable disposed in
 * onDestroy. While the screen is started, an EventBus event rebuilds the episode grid.
 */
package xyz.bralenix.animetv.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AnimeDatabase
import unnamed.AnimeLoader
import unnamed.SeasonAdapter
import unnamed.loadImage
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.bus.BusEvent
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.Episode

/**
 * One title: its info, its seasons (the shown one marked), its episodes (the last watched one
 * marked; a tap plays it) and the favorite toggle. The details and episodes come from the
 * title's source loader.
 */
class DetailAnimeActivity : BaseActivity() {
    private lateinit var anime: Anime
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_anime)
        // The extra must be present. Without it, the !! throws before anything is shown.
        anime = intent.getParcelableExtra(EXTRA_ANIME)!!
        // Shows the list data at once, before the network load finishes.
        showInfo()
        findViewById<Button>(R.id.favorite)!!.setOnClickListener { toggleFavorite() }
        // The same loader resolves the title, loads its episodes and fetches its seasons.
        val loader = AnimeLoader.createLoader(anime.source)
        findViewById<View>(R.id.loading)!!.visibility = View.VISIBLE
        // map sits upstream of observeOn, so loadEpisodes runs on the io thread too. apply hands
        // on the resolved object with its episodes filled in.
        disposables.add(loader.fetchResolvedAnime(anime)
            .map { resolved -> resolved.apply { episodes = loader.loadEpisodes(resolved) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                anime = it
                showInfo()
                showEpisodes()
                // This runs after anime has been replaced, so the seasons are looked up for the
                // resolved title.
                loadSeasons(loader)
            }, {
                // On failure only the spinner goes away. anime keeps the passed-in data, and no
                // episode grid is built.
                it.printStackTrace()
                findViewById<View>(R.id.loading)!!.visibility = View.GONE
            }, { findViewById<View>(R.id.loading)!!.visibility = View.GONE }))
    }

    private fun loadSeasons(loader: AnimeLoader) {
        // take(1) uses only the first emission and then completes. On error the season row keeps
        // whatever state the layout gives it.
        disposables.add(loader.fetchAnimeInfo(anime).take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showSeasons(it) }, { it.printStackTrace() }))
    }

    private fun showInfo() {
        findViewById<TextView>(R.id.title)!!.text = anime.title
        findViewById<TextView>(R.id.description)!!.text = anime.description
        findViewById<ImageView>(R.id.thumb)!!.loadImage(anime.thumbnail)
        // The favorite state is re-read from the database on every call, so the button label
        // follows each toggle.
        val favorite = AnimeDatabase.getInstance(this).isFavorite(anime.id)
        findViewById<Button>(R.id.favorite)!!.setText(if (favorite) R.string.remove_favorite else R.string.add_favorite)
    }

    private fun toggleFavorite() {
        val database = AnimeDatabase.getInstance(this)
        // Adds or removes depending on the current state, then showInfo refreshes the label.
        if (database.isFavorite(anime.id)) database.removeFavorite(anime.id) else database.addFavorite(anime)
        showInfo()
    }

    /** The seasons include the shown title, which alone is marked current. */
    private fun showSeasons(seasons: List<Anime>) {
        // Puts the shown title in front only if the loader left it out. With seasons [S1, S2] and
        // the title S2, the list stays as it is; with [S1] and the title S3, it becomes [S3, S1].
        val list = if (seasons.any { it.link == anime.link }) seasons else listOf(anime) + seasons
        // Mutates the season objects that were passed in, marking exactly the entries whose link
        // matches.
        list.forEach { it.current = it.link == anime.link }
        // A one-entry list, meaning only the shown title, hides both the label and the row.
        findViewById<View>(R.id.seasonsLabel)!!.visibility = if (list.size > 1) View.VISIBLE else View.GONE
        with(findViewById<RecyclerView>(R.id.seasons)!!) {
            visibility = if (list.size > 1) View.VISIBLE else View.GONE
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = SeasonAdapter(list)
        }
    }

    /**
     * Keeps an existing layout manager but builds a new adapter on each call. That re-reads the
     * last watched episode url, which is how bus events refresh the marking.
     */
    private fun showEpisodes() {
        with(findViewById<RecyclerView>(R.id.episodes)!!) {
            if (layoutManager == null) layoutManager = GridLayoutManager(context, 4)
            adapter = EpisodeAdapter(anime.episodes, AnimeDatabase.getInstance(context).getLastEpisodeUrl(anime.id)) {
                // Passes the tapped position, an index into anime.episodes.
                AnimePlayer.start(this@DetailAnimeActivity, anime, it)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBusEvent(event: BusEvent) {
        // Any other event is ignored.
        if (event == BusEvent.UPDATE_PROGRESS_PLAY_EPISODES) showEpisodes()
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so progress events are handled only
        // while the screen is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Disposing stops pending loads so their callbacks no longer reach this screen's views.
        disposables.dispose()
        super.onDestroy()
    }

    class EpisodeAdapter(
        private val episodes: List<Episode>,
        private val lastEpisodeUrl: String,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val button: Button = itemView.findViewById(R.id.episodeButton)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

        override fun getItemCount(): Int = episodes.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val episode = episodes[position]
            holder.button.text = episode.title
            // The url is compared by string equality, so at most the episodes sharing the last
            // watched url get the current background.
            holder.button.background = ContextCompat.getDrawable(holder.button.context,
                if (episode.url == lastEpisodeUrl) R.drawable.bg_season_current else R.drawable.bg_episode_normal)
            // The position is read when the click happens, not captured at bind time, so it
            // follows later moves of the item.
            holder.button.setOnClickListener { onClick(holder.bindingAdapterPosition) }
        }
    }

    class Launcher {
        fun launch(context: Context, anime: Anime) {
            val intent = newIntent(context, anime)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    companion object {
        private const val EXTRA_ANIME = "anime"
        val launcher = Launcher()

        /**
         * The Anime is parceled into the extra, so the started screen works on its own copy.
         */
        fun newIntent(context: Context, anime: Anime): Intent =
            Intent(context, DetailAnimeActivity::class.java).putExtra(EXTRA_ANIME, anime)

        /** Opens the title, its thumbnail moving into the detail screen's. */
        fun start(activity: Activity, anime: Anime, thumb: View) {
            // The shared element name "thumb" pairs the passed view with the view in the started
            // screen that carries the same transition name.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, thumb, "thumb")
            ActivityCompat.startActivity(activity, newIntent(activity, anime), options.toBundle())
        }
    }
}
