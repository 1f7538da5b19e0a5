/*
 * Tests the detail screen, search and the favorites tab against the stub internet. The detail
 * screen must show its title, its seasons and its episodes, start AnimePlayer for an episode, and
 * toggle the favorite in AnimeDatabase. Search must keep the configured source order, open a
 * result, and show its empty state. The favorites tab must list the newest favorite first and show
 * its empty message once all are removed. Results arrive asynchronously, so waitFor drives the
 * main looper until they appear.
 */
package xyz.bralenix.animetv.view

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AnimeAdapter
import unnamed.AnimeDatabase
import unnamed.AnimeLoader
import unnamed.FavoriteFragment
import com.orhanobut.hawk.Hawk
import unnamed.SeasonAdapter
import unnamed.setSourceSearch
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.AnimeSourceKt
import xyz.bralenix.animetv.waitFor

/** The detail screen, search and the favorites tab, against the stub internet. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DetailSearchFavoritesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun prefs() = BaseActivity.initPrefs(app)

    /**
     * Measures and lays out the list at 1080x4000 so it binds view holders; without a layout,
     * findViewHolderForAdapterPosition finds none. The !! throws for a position that did not fit.
     */
    private fun RecyclerView.itemAt(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun detailShowsTheTitleItsSeasonsAndEpisodesPlaysOneAndTogglesFavorite() {
        // Takes the result whose title ends in "Season 2", so the detail has a season list with
        // another entry in it.
        val anime = AnimeLoader.createLoader(AnimeSource.ANIMEHAY).searchAnimes("spy x family").first { it.title.endsWith("Season 2") }
        val detail = Robolectric.buildActivity(DetailAnimeActivity::class.java, DetailAnimeActivity.newIntent(app, anime)).setup().get()
        val episodes = detail.findViewById<RecyclerView>(R.id.episodes)!!
        // Waits for the episodes to load before anything is read.
        waitFor("episodes") { episodes.adapter?.itemCount?.takeIf { it > 0 } }
        assertEquals("Spy x Family Season 2", detail.findViewById<TextView>(R.id.title)!!.text.toString())
        val seasonList = detail.findViewById<RecyclerView>(R.id.seasons)!!
        val seasons = waitFor("seasons") { (seasonList.adapter as? SeasonAdapter)?.seasons }
        assertEquals(View.VISIBLE, seasonList.visibility)
        // Season buttons are read in adapter order.
        assertEquals(listOf("One Piece", "Spy x Family Season 2"), seasons.indices.map { seasonList.itemAt(it).findViewById<Button>(R.id.season)!!.text.toString() })
        // Exactly one season is marked current, and it is the one that was opened.
        assertEquals(listOf(anime.link), seasons.filter { it.isCurrent }.map { it.link })

        // Clicking the first episode must start AnimePlayer at position 0 with an anime that
        // carries its episodes.
        episodes.itemAt(0).findViewById<Button>(R.id.episodeButton)!!.performClick()
        val play = shadowOf(detail).nextStartedActivity
        assertEquals(AnimePlayer::class.java.name, play.component!!.className)
        assertEquals(0, play.getIntExtra("position_episode", -1))
        assertTrue(play.getParcelableExtra<Anime>("anime")!!.episodes.isNotEmpty())

        // The first click adds the favorite and relabels the button remove_favorite; the second
        // click removes it.
        val favorite = detail.findViewById<Button>(R.id.favorite)!!
        val database = AnimeDatabase.getInstance(app)
        favorite.performClick()
        assertTrue(database.isFavorite(anime.id))
        assertEquals(detail.getString(R.string.remove_favorite), favorite.text.toString())
        favorite.performClick()
        assertFalse(database.isFavorite(anime.id))
    }

    @Test
    fun searchKeepsTheSourcesOrderOpensAResultAndShowsTheEmptyState() {
        // With nothing configured, the sources are the default search list.
        assertEquals(AnimeSourceKt.getDefaultSourceSearch(), SearchActivity.searchSources())
        // A configured order is kept as given, not re-sorted.
        setSourceSearch(listOf(AnimeSource.VUIGHE, AnimeSource.ANIMEHAY))
        assertEquals(listOf(AnimeSource.VUIGHE, AnimeSource.ANIMEHAY), SearchActivity.searchSources())

        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val empty = search.findViewById<View>(R.id.empty)!!
        // A blank query shows the empty state at once, without a wait.
        search.search("  ")
        assertEquals(View.VISIBLE, empty.visibility)

        search.search("One Piece")
        val results = search.findViewById<RecyclerView>(R.id.results)!!
        val found = waitFor("results") { (results.adapter as AnimeAdapter).currentList.takeIf { it.isNotEmpty() } }
        // The distinct sources of the results come in the configured order.
        assertEquals(listOf(AnimeSource.VUIGHE, AnimeSource.ANIMEHAY), found.map { it.source }.distinct())
        assertEquals(View.GONE, empty.visibility)
        results.itemAt(0).performClick()
        assertEquals(DetailAnimeActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)

        // A single source name stored under sources_search is read as a one-source list.
        Hawk.put("sources_search", "ANIME47")
        assertEquals(listOf(AnimeSource.ANIME47), SearchActivity.searchSources())
        search.search("no such title at all")
        waitFor("empty state") { empty.takeIf { it.visibility == View.VISIBLE } }
    }

    @Test
    fun favoritesTabListsFavoritesNewestFirstAndEmptiesWhenRemoved() {
        val database = AnimeDatabase.getInstance(app)
        val first = Anime("https://animehay.tv/a.html", "A", "", false)
        val second = Anime("https://animehay.tv/b.html", "B", "", true)
        database.addFavorite(first)
        // The 5 ms pause keeps the two additions apart in time; the tab must list the later one,
        // B, first.
        Thread.sleep(5)
        database.addFavorite(second)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val tab = FavoriteFragment()
        // commitNow attaches the fragment synchronously, so requireView works on the next line.
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val list = tab.requireView().findViewById<RecyclerView>(R.id.list)!!
        val shown = waitFor("favorites") { (list.adapter as AnimeAdapter).currentList.takeIf { it.size == 2 } }
        assertEquals(listOf("B", "A"), shown.map { it.title })

        database.removeFavorite(first.id)
        database.removeFavorite(second.id)
        // Pausing and resuming the host makes the tab read the database again after both removals,
        // and it must then show the no_favorite message.
        host.pause().resume()
        waitFor("empty favorites") { tab.requireView().findViewById<View>(R.id.empty)!!.takeIf { it.visibility == View.VISIBLE } }
        assertEquals(tab.getString(R.string.no_favorite), tab.requireView().findViewById<TextView>(R.id.emptyMessage)!!.text.toString())
    }
}
