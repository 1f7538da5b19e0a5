/*
 * Runs each home-screen source's loader end to end: search a title, open it, load its episodes and
 * collect episode 1's play links, then check which media and embed links come back. onePiece
 * performs that chain and checks the three episode titles on the way. The has extension asserts
 * that some link contains a text, carries the given embed flag and, when one is given, has the
 * given quality. After each test the Hawk store and the loader's record of loaded play urls are
 * cleared, so links from one test do not shape the next. Two tests check the parsers directly with
 * hand-built JSON and HTML.
 */
package unnamed

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.view.BaseActivity

/** The five sources with a home screen, each through its own loader, against the stub internet's catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainSourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun prefs() {
        BaseActivity.initPrefs(app)
    }

    @After
    fun clean() {
        Hawk.deleteAll()
        // The record is kept by AnimeLoader itself, so it lives on past a test in the same JVM.
        AnimeLoader.clearLoadedPlayUrls()
    }

    /** One Piece as the source's search finds it, opened with its episodes, and episode 1's links. */
    private fun onePiece(source: AnimeSource): Pair<Anime, List<LinkPlay>> {
        val loader = AnimeLoader.createLoader(source)
        // single() fails the test when the search finds no match or more than one.
        val anime = loader.resolveAnime(loader.searchAnimes("One Piece").single())
        anime.episodes = loader.loadEpisodes(anime)
        assertEquals(source.name, listOf("1", "2", "3"), anime.episodes.map { it.title })
        // loadLinks emits lists of links; toList().blockingGet() waits for the stream to complete,
        // and flatten joins the lists into one.
        return anime to loader.loadLinks(anime, 0).toList().blockingGet().flatten()
    }

    /**
     * On failure, the message lists every link with its quality.
     */
    private fun List<LinkPlay>.has(media: String, quality: Int? = null, embed: Boolean = false) = assertTrue(joinToString { "${it.link} ${it.quality}" },
        any { media in it.link && it.isEmbed == embed && (quality == null || it.quality == quality) })

    @Test
    fun animeHayGivesTheP2pStreamsTheSourcesListAndTheHostsEmbeds() {
        val (anime, links) = onePiece(AnimeSource.ANIMEHAY)
        assertEquals("1999", anime.year)
        links.has("animehay.tv/media/one-piece/1/720.m3u8", 720)
        links.has("animehay.tv/media/one-piece/1/360.mp4", 360)
        links.has("https://dood.to/e/", embed = true)
    }

    @Test
    fun zeroPaddedEpisodesStayAndADetailPageWithoutEpisodesIsAMovie() {
        fun episode(n: String) = """{"id":"$n","name":"$n","link":"/tap-$n","full_name":"Tập $n"}"""
        val data = JsonParser.parseString("""{"data":[${episode("0")},${episode("01")},${episode("12")}]}""").asJsonObject
        // Episode "0" is dropped while "01" keeps its leading zero, so titles are kept as text,
        // not parsed as numbers.
        assertEquals(listOf("01", "12"), AnimeParser.parseEpisodes(data).map { it.title })
        val page = "<div class=\"head\"><img src=\"t.jpg\"></div><h1 class=\"heading_movie\">Kimi no Na wa</h1>" +
            "<div class=\"update_time\">Năm 2016</div><div class=\"score\">9.0 - 3102</div><div class=\"desc\"><p>x</p></div><div class=\"list_episode\"></div>"
        val movie = parseAnimeDetail(page, Anime("https://animehay.tv/x", "", "", false))
        // An empty episode list makes the detail a movie at episode 0.
        assertTrue(movie.isMovie && movie.currentEpisode == 0)
    }

    @Test
    fun vuigheDecodesTheEpisodesPlaylistAndKeepsItsMp4s() {
        val (_, links) = onePiece(AnimeSource.VUIGHE)
        links.has("vuighe.net/media/one-piece/1/720.m3u8", 720)
        links.has("vuighe.net/media/one-piece/1/360.mp4", 360)
    }

    @Test
    fun anime47GivesThePlayersFilesAndTheHostsEmbeds() {
        val (_, links) = onePiece(AnimeSource.ANIME47)
        links.has("anime47.com/media/one-piece/1/master.m3u8")
        links.has("anime47.com/media/one-piece/1/720.mp4")
        links.has("https://www.dailymotion.com/embed/", embed = true)
    }

    @Test
    fun animeTvnGivesTheStreamAndTheCodedHostsAsEmbeds() {
        val (_, links) = onePiece(AnimeSource.ANIMETVN)
        links.has("animetvn.tv/media/one-piece/1/master.m3u8")
        links.has("https://dood.to/e/", embed = true)
        links.has("https://watching.vn/embed/", embed = true)
    }

    @Test
    fun myAnimeListGivesTheCatalogueAndOtherSourcesPlayItsEpisodes() {
        val (anime, own) = onePiece(AnimeSource.MYANIMELIST)
        // This source gives no links of its own; its anime is played through another source's
        // loader, which must find the matching title there.
        assertTrue(own.isEmpty())
        assertEquals("Đảo Hải Tặc", anime.nameEng)
        assertEquals("1999", anime.year)
        assertEquals("???", anime.totalEpisodes)
        assertTrue(anime.categories.isNotEmpty() && !anime.isMovie)
        val played = AnimeLoader.createLoader(AnimeSource.ANIMEHAY).loadLinks(anime, 0).toList().blockingGet().flatten()
        played.has("animehay.tv/media/one-piece/1/720.m3u8", 720)
    }

    @Test
    fun aSearchWithoutMatchesGivesNoTitles() {
        for (source in listOf(AnimeSource.ANIMEHAY, AnimeSource.VUIGHE, AnimeSource.ANIME47, AnimeSource.ANIMETVN, AnimeSource.MYANIMELIST))
            // A search that matches nothing must give an empty list, not an error.
            assertEquals(source.name, emptyList<Anime>(), AnimeLoader.createLoader(source).searchAnimes("no such title at all"))
    }
}
