/*
 * Hosts the home, ranking, category and tabbed list screens in Robolectric activities and waits
 * through waitFor until each one shows items. host attaches a fragment with commitNow, so its view
 * exists when host returns. shown polls that view's list until its AnimeAdapter holds a non-empty
 * list and returns it. Sources and list options are switched with setAnimeSource, setChecked and
 * setMatchId before the screens are built, so the screens follow them. The ranking parser is also
 * checked directly on hand-built rows, and a ranking subclass that points at a missing page
 * exercises the empty state.
 */
package unnamed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.AnimeSourceKt
import xyz.bralenix.animetv.view.BaseActivity
import xyz.bralenix.animetv.view.fragment.animehay.CnFragment
import xyz.bralenix.animetv.settle
import xyz.bralenix.animetv.waitFor

/** The homes of the five sources, the ranking tab and the list screens, hosted as Android hosts them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ListScreensTest {
    @Before
    fun prefs() = BaseActivity.initPrefs(RuntimeEnvironment.getApplication())

    /** Lets the lists that other tabs still load land in this test, not in the next one's start. */
    @After
    fun letLateListsLand() = settle(500)

    private fun host(fragment: Fragment): Fragment {
        // Each call makes a fresh activity; setup() brings it to resumed, so the fragment added
        // next is started as well.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    @Suppress("UNCHECKED_CAST")
    private fun shown(fragment: Fragment, listId: Int = R.id.list): List<Anime> = waitFor("list in ${fragment.javaClass.simpleName}") {
        // Yields null while the view, the list or the adapter is missing or the list is still
        // empty.
        val adapter = fragment.view?.findViewById<RecyclerView>(listId)?.adapter as? AnimeAdapter
        adapter?.currentList?.takeIf { it.isNotEmpty() }
    }

    private fun emptyShown(fragment: Fragment) =
        waitFor("empty state") { fragment.view?.findViewById<android.view.View>(R.id.empty)?.takeIf { it.visibility == android.view.View.VISIBLE } }

    @Test
    fun eachSourceHomeListsItsTitles() {
        // The loop covers four sources. The fifth source's home is a different fragment with
        // categories and is checked after the loop.
        for (source in listOf(AnimeSource.ANIMEHAY, AnimeSource.VUIGHE, AnimeSource.ANIME47, AnimeSource.ANIMETVN)) {
            setAnimeSource(source)
            val titles = shown(host(HomeFragmentProvider.newHomeFragment()))
            // Each home must contain the searched title and only titles from the current source.
            assertTrue(source.name, titles.any { it.title == "One Piece" } && titles.all { it.source == source })
        }
        setAnimeSource(AnimeSource.MYANIMELIST)
        val home = host(HomeFragmentProvider.newHomeFragment())
        assertTrue(home is MyAnimeListHomeFragment)
        waitFor("categories") { home.view?.findViewById<RecyclerView>(R.id.categories)?.adapter?.itemCount?.takeIf { it > 0 } }
    }

    @Test
    fun rankingTabListsTheRankingPageInOrder() {
        val ranking = AnimetvnRankingFragment()
        host(ranking)
        val list = waitFor("ranking") {
            (ranking.view?.findViewById<RecyclerView>(R.id.list)?.adapter as? RankingAdapter)?.currentList?.takeIf { it.isNotEmpty() }
        }
        assertEquals(AnimeSource.ANIMETVN, list.first().source)
        // After reload the ranking must show the same number of rows again.
        ranking.reload()
        waitFor("ranking after refresh") {
            (ranking.view?.findViewById<RecyclerView>(R.id.list)?.adapter as? RankingAdapter)?.currentList?.takeIf { it.size == list.size }
        }
    }

    @Test
    fun rankingRowsKeepProgressCleanTitlesAndTellMoviesApart() {
        // Builds one ranking list item in the site's markup; the time field decides between series
        // progress and movie length.
        fun row(title: String, time: String) = "<li class=\"item\"><a href=\"https://animetvn.tv/x.html\"></a><h3 class=\"title\">$title</h3>" +
            "<img class=\"thumb\" data-cfsrc=\"https://animetvn.tv/t.jpg\"><div class=\"film_deatail\"><span>Thể loại:</span> Action</div>" +
            "<div class=\"time\"><span>Tập:</span> $time</div><div class=\"viewed\"><span>Lượt xem:</span> 1.000</div></li>"
        val html = "<ul class=\"rank-film-list\">" + row("One Piece (TV)", "5/???") + row("Your Name", "106 phút") + "</ul>"
        // The first row is a series and the second a movie; destructuring needs at least two
        // parsed rows.
        val (series, movie) = AnimetvnRankingFragment().parseAnimeList(html)
        // The "(TV)" suffix is dropped, and "5/???" splits into current episode 5 and total "???".
        assertEquals("One Piece", series.title)
        assertEquals(5, series.currentEpisode)
        assertEquals("???", series.totalEpisodes)
        assertEquals("https://animetvn.tv/t.jpg", series.thumbnail)
        assertEquals("1.000", series.views)
        assertTrue(movie.isMovie && !series.isMovie)
        // A time with no episode count, "106 phút", is kept whole as update info and marks the row
        // as a movie.
        assertEquals("106 phút", movie.updateInfo)
        // A page without the ranking list gives an empty list rather than an error.
        assertTrue(AnimetvnRankingFragment().parseAnimeList("<html><body>no list</body></html>").isEmpty())
    }

    @Test
    fun rankingWithoutAPageShowsTheEmptyState() {
        emptyShown(host(MissingRankingFragment()))
    }

    @Test
    fun aCategoryTapShowsThatCategorysTitles() {
        for (source in listOf(AnimeSource.ANIMEHAY, AnimeSource.VUIGHE)) {
            val categories = host(SourceFragment.create(source))
            val list = waitFor("categories of $source") {
                categories.view?.findViewById<RecyclerView>(R.id.categories)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 }
            }
            // The hosted list has not been laid out yet, so measuring it and laying it out at 1080
            // by 2000 creates holders for the first rows before one is clicked.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 2000)
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // The tap opens the category screen as a child fragment. Its list must hold only this
            // source's titles, and the category list must then be hidden.
            val titles = shown(waitFor("category screen") { categories.childFragmentManager.fragments.firstOrNull() })
            assertTrue(source.name, titles.all { it.source == source })
            assertEquals(View.GONE, list.visibility)
        }
    }

    @Test
    fun tabbedAndPlainListScreensShowTheirTitles() {
        // With the setting off, the home has a single tab whose list holds no movies.
        setChecked(false)
        val tabs = host(HomeTabsFragment())
        val pager = waitFor("pager") { tabs.view?.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager) }
        assertEquals(1, pager.adapter!!.count)
        assertTrue(shown(tabs.childFragmentManager.fragments.single()).all { !it.isMovie })
        assertTrue(shown(host(MovieFragment())).all { it.isMovie })
        assertTrue(shown(host(CnFragment())).isNotEmpty())
        for (screen in listOf(UpdatedMoviesFragment(), MostViewedFragment(), RankingFragment())) assertTrue(shown(host(screen)).isNotEmpty())
        val ranking = host(TabbedRankingFragment())
        waitFor("three tabs") { ranking.view?.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)?.adapter?.count?.takeIf { it == 3 } }
        assertTrue(AnimeSourceKt.getHomeFragment() !is HomeTabsFragment)

        // With both settings on, the same home must show four tabs.
        setChecked(true)
        setMatchId(true)
        val full = host(HomeTabsFragment())
        waitFor("four tabs") { full.view?.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)?.adapter?.count?.takeIf { it == 4 } }
    }
}

/** A ranking whose page the site does not have. */
class MissingRankingFragment : BaseRankingFragment() {
    /**
     * The test expects this page to produce no rows, so the screen ends in its empty state.
     */
    override fun getRankingUrl() = "https://animetvn.tv/no-such-page.html"
    override fun parseAnimeList(data: String) = AnimetvnRankingFragment().parseAnimeList(data)
}
