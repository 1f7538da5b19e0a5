/*
 * Asks each of eleven further sources for episode 1 of a fixed catalogue entry and checks that a
 * link with the expected media path comes back. onePiece builds that entry as the catalogue source
 * gives it and calls the chosen source's loadLinks, so each source has to find its own match from
 * the title and year. Other tests check one loader's title-matching rules, check that sources
 * excluded in the settings are not asked by loadAllSources, and check that each video-host embed
 * resolves through playLink. Hawk and the record of loaded play urls are cleared after every test.
 */
package unnamed

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.view.BaseActivity
import xyz.bralenix.animetv.waitFor
import xyz.bralenix.animetv.settle

/** The eleven other sources and the video-host resolvers, against the stub internet's catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OtherSourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun prefs() {
        BaseActivity.initPrefs(app)
    }

    // The preferences and the played-links list outlive a test in this JVM.
    @After
    fun clean() {
        Hawk.deleteAll()
        AnimeLoader.clearLoadedPlayUrls()
    }

    /** Episode 1 of One Piece (1999), as MyAnimeList lists it, asked of a source as loadAllSources asks it. */
    private fun onePiece(source: AnimeSource): List<LinkPlay> {
        // The entry carries only a title, a year and one episode, with ids of the catalogue
        // source, so the asked source has to match it by name.
        val raw = Anime("mal-11", "One Piece", "", false, source = AnimeSource.MYANIMELIST, year = "1999")
        raw.episodes = listOf(Episode("mal-11-1", "1"))
        return AnimeLoader.createLoader(source).loadLinks(raw, 0).toList().blockingGet().flatten()
    }

    private fun assertPlays(links: List<LinkPlay>, media: String) =
        assertTrue(links.joinToString { it.link }, links.any { media in it.link })

    /**
     * Some sources return direct and embed links together; the filter picks the kind, quality or
     * subtitle the assertion is about.
     */
    @Test fun ani4u() = assertPlays(onePiece(AnimeSource.ANI4U).filter { it.isEmbed }, "https://dood.to/e/")
    @Test fun animeVietsub() = assertPlays(onePiece(AnimeSource.ANIMEVIETSUB), "animevietsub.tv/media/one-piece/1/720.mp4")
    @Test fun animet() = assertPlays(onePiece(AnimeSource.ANIMET).filter { it.isEmbed }, "https://www.dailymotion.com/embed/")
    @Test fun animeZ() = assertPlays(onePiece(AnimeSource.ANIMEZ), "stream.animeplayer.net/media/one-piece/1/720.m3u8")
    @Test fun motanime() = assertPlays(onePiece(AnimeSource.MOTANIME), "motanime.com/media/one-piece/1/360.mp4")
    @Test fun zingTv() = assertPlays(onePiece(AnimeSource.ZINGTV), "https://tv.zing.vn/media/one-piece/1/720.mp4")
    @Test fun hayghe() = assertPlays(onePiece(AnimeSource.HAYGHE), "hayghes.com/media/one-piece/1/360.m3u8")
    @Test fun anivsub() = assertPlays(onePiece(AnimeSource.ANIVSUB), "anivsub.org/media/one-piece/1/720.mp4")
    @Test fun anivn() = assertPlays(onePiece(AnimeSource.ANIVN).filter { it.quality == 360 }, "anivn.top/media/one-piece/1/360.mp4")
    @Test fun animechill() = assertPlays(onePiece(AnimeSource.ANIMECHILL), "admin.animechill.com/media/one-piece/1/720.mp4")
    @Test fun loklok() = assertPlays(onePiece(AnimeSource.LOKLOK).filter { it.subtitle.endsWith(".vi.srt") }, "/media/one-piece/1/360.m3u8")

    @Test
    fun theMatchingRules() {
        // raw gets other names unlike any candidate's, so a match can only come from the title,
        // year and movie flag.
        fun anime(title: String, year: String = "2023", movie: Boolean = false, alt: String = title) =
            Anime(title, title, "", movie, year = year).apply { otherName = "$alt (other)"; nameEng = "$alt (en)" }
        val raw = anime("Spy x Family Season 2", alt = "raw")
        val loader = AnimechillSource()
        // Case does not matter, and "ss2" counts as "Season 2".
        assertNotNull(loader.findMatchingAnime(raw, listOf(anime("SPY X FAMILY SEASON 2"))))
        assertNotNull(loader.findMatchingAnime(raw, listOf(anime("Spy x Family ss2"))))
        // Rejected: another season, another year, a movie, and an empty year.
        assertNull(loader.findMatchingAnime(raw, listOf(anime("Spy x Family ss1"), anime("Spy x Family Season 2", "2022"),
            anime("Spy x Family Season 2", movie = true), anime("Spy x Family Season 2", ""))))
        // A title the source does not have still gives one (empty) list.
        val unknown = Anime("mal-0", "Nothing Like It", "", false, source = AnimeSource.MYANIMELIST, year = "2000")
        unknown.episodes = listOf(Episode("mal-0-1", "1"))
        // toList gives one entry per emitted list; a single empty list shows that the load
        // completed with no links instead of failing.
        assertEquals(listOf(emptyList<LinkPlay>()), loader.loadLinks(unknown, 0).toList().blockingGet())
    }

    @Test
    fun theIgnoredAndExcludedSourcesAreNotAsked() {
        setChecked(true)
        setMatchId(true)
        // The ignore list and the exclude_sources key each remove one source. Link labels start
        // with a bracketed source tag: "[AT]" must still appear, and neither removed source's tag
        // may appear.
        setIgnoreSourcesPlay(listOf(AnimeSource.ANIMEVIETSUB.animeSourceCode))
        Hawk.put("exclude_sources", "LOKLOK")
        val own = AnimechillSource()
        val anime = own.searchAnimes("One Piece").first().also { it.episodes = own.loadEpisodes(it) }
        val labels = mutableSetOf<String>()
        // Cleared right before the load, so the record starts empty for loadAllSources.
        AnimeLoader.clearLoadedPlayUrls()
        val loads = AnimeLoader.loadAllSources(app, anime, 0, object : Callback {
            override fun onLinksLoaded(linkPlays: List<LinkPlay>) {
                // Keeps the label up to and including "]": "[AT] 720" gives "[AT]".
                linkPlays.forEach { labels.add(it.label.substringBefore("]") + "]") }
            }
        })
        // The loads answer asynchronously; settle gives them time before they are disposed and the
        // labels are checked.
        settle(15_000)
        loads.dispose()
        assertTrue(labels.toString(), "[AT]" in labels)
        assertFalse(labels.toString(), "[AVS]" in labels || "[LL]" in labels)
    }

    @Test
    fun everyVideoHostResolvesToTheEpisodesMedia() {
        // The same code is appended to every embed url. The "embed-" hosts also get ".html", and
        // the last url pads the code to 11 characters with "-".
        val code = "s" + Integer.toString(1101 * 7, 36)
        val embeds = listOf(
            "https://dood.to/e/", "https://www.dailymotion.com/embed/video/x", "https://ninjastream.to/watch/", "https://embed.streamvn.com/embed/",
            "http://www.yourupload.com/embed/", "https://watching.vn/embed/", "https://suckplayer.xyz/video/", "https://iframe.phimmoi.vip/embed/",
            "https://stream.animeplayer.net/public/dist/index.html?id=", "https://ok.ru/videoembed/", "https://drive.google.com/file/d/",
            "https://animevhay.xyz/embed/", "https://moekawaii.com/embed/", "https://clipwatching.com/embed-", "https://balabolo.xyz/embed/",
            "https://playtube.ws/embed-", "https://mixdrop.co/e/", "https://gdriveplayer.to/embed2.php?vid=", "https://playhbq.xyz/embed/",
            "https://imagezip.net/embed/", "https://vpath.tv/v/"
        ).map { it + code + if (it.endsWith("embed-")) ".html" else "" } + ("https://www.youtube.com/embed/" + code.padEnd(11, '-'))
        AnimeLoader.clearLoadedPlayUrls()
        for (embed in embeds) {
            // Set from the callback; waitFor polls it until it is no longer null.
            var links: List<LinkPlay>? = null
            AnimeLoader.playLink(app, LinkPlay(embed, "[T]", isEmbed = true), object : Callback {
                override fun onLinksLoaded(linkPlays: List<LinkPlay>) {
                    links = linkPlays
                }
            })
            val found = waitFor("answer for $embed") { links }
            // Each resolver must give at least one link, and every link must point at the
            // episode's media or at a "/dl/" download url.
            assertTrue("$embed: ${found.joinToString { it.link }}",
                found.isNotEmpty() && found.all { "/media/one-piece/1/" in it.link || "dood.to/dl/" in it.link })
        }
    }
}
