/*
 * Drives AnimePlayer under Robolectric. The tests cover playing a resolved catalog episode,
 * choosing a quality and falling back between links, resuming from history, a new intent replacing
 * the anime, full-screen scaling, subtitle lookup and time formatting. Most tests use a
 * two-episode anime on an invalid host and feed links straight in through onLinksLoaded. Two
 * resolve a real anime through the ANIMEHAY loader against the stub internet. Private fields of
 * the player and of VideoView are read by reflection to reach the ExoPlayer's current item and the
 * player's state.
 */
package xyz.bralenix.animetv.view

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.exoplayer2.SimpleExoPlayer
import unnamed.AnimeDatabase
import unnamed.AnimeLoader
import unnamed.SubtitleCue
import unnamed.SubtitleParser
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay
import java.io.File
import java.time.Duration
import xyz.bralenix.animetv.settle
import xyz.bralenix.animetv.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AnimePlayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Two episodes whose URLs sit under the given id on an invalid host.
     */
    private fun anime(id: String) = Anime(id, "Test", "", false).apply {
        episodes = listOf(Episode("1", "1", "http://h5.invalid/$id/1"), Episode("2", "2", "http://h5.invalid/$id/2"))
    }

    private fun intent(anime: Anime, episode: Int) =
        Intent(app, AnimePlayer::class.java).putExtra("anime", anime).putExtra("position_episode", episode)

    /**
     * setup runs create through resume, so the player has already started on the episode before a
     * test feeds in links.
     */
    private fun start(anime: Anime, episode: Int): AnimePlayer = Robolectric.buildActivity(AnimePlayer::class.java, intent(anime, episode)).setup().get()

    /** One Piece as AnimeHay's search and detail page give it. */
    private fun onePiece(): Anime {
        // Prefs must be set up before the loader is used.
        BaseActivity.initPrefs(app)
        val loader = AnimeLoader.createLoader(AnimeSource.ANIMEHAY)
        // Takes the first search result, resolves its detail, and fills its episodes from the
        // loader, so the player gets resolvable links.
        return loader.resolveAnime(loader.searchAnimes("one piece").first()).apply { episodes = loader.loadEpisodes(this) }
    }

    /**
     * Three links out of quality order, all file URLs to paths that do not exist, so each one
     * fails when it is tried.
     */
    private fun links() = listOf(
        LinkPlay("file:///h5-missing/1080.mp4", "a", 1080),
        LinkPlay("file:///h5-missing/360.mp4", "b", 360),
        LinkPlay("file:///h5-missing/720.mp4", "c", 720)
    )

    private fun qualityOf(player: AnimePlayer) = player.findViewById<TextView>(R.id.quality)!!.text.toString()

    @Test
    fun anEpisodeOfTheCatalogPlaysItsResolvedLink() {
        val player = start(onePiece(), 0)
        // Reads VideoView's private "player" field to reach the SimpleExoPlayer behind it.
        val exo = VideoView::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(player.findViewById<VideoView>(R.id.videoView)) as SimpleExoPlayer
        // Links resolve in the background, so this waits up to 10 seconds for an item to be set.
        val item = waitFor("media item", 10_000) { exo.currentMediaItem }
        assertTrue(item.playbackProperties!!.uri.toString().contains("/media/one-piece/1/"))
    }

    @Test
    fun theQualityButtonSwitchesToThePickedLink() {
        val player = start(anime("h5-quality-pick"), 0)
        player.onLinksLoaded(links())
        player.findViewById<TextView>(R.id.quality)!!.performClick()
        // Lets the quality dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Checking item 2 and pressing the positive button must switch to the 1080 link, both in
        // the quality label and as the player's item.
        dialog.checkItem(2)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("1080", qualityOf(player))
        val exo = VideoView::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(player.findViewById<VideoView>(R.id.videoView)) as SimpleExoPlayer
        assertTrue(exo.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("1080.mp4"))
    }

    @Test
    fun theHistoryOffersTheEpisodeLeftUnfinished() {
        val anime = anime("h5-resume")
        // History holds episode 2 with the flag true. Starting on episode 0 must open a dialog,
        // and accepting it must move to episode 2, shown in the toolbar subtitle.
        AnimeDatabase.getInstance(app).saveHistory(anime, anime.episodes[1].url, true)
        val player = start(anime, 0)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Tập 2", player.findViewById<Toolbar>(R.id.toolbar)!!.subtitle.toString())
    }

    @Test
    fun theLinkIsPickedByQualityAndAFailedLinkFallsToTheNext() {
        val player = start(anime("h5-quality"), 0)
        player.onLinksLoaded(links())
        // With the high-quality preference at its default, 720 is picked first out of 1080, 360
        // and 720.
        assertEquals("720", qualityOf(player))
        // Both missing files fail in turn; the last link is not followed by another.
        repeat(100) {
            if (qualityOf(player) != "1080") {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
        }
        assertEquals("1080", qualityOf(player))
        assertEquals(app.getString(R.string.retry_another_link), ShadowToast.getTextOfLatestToast())

        // With high quality off, a new player picks 360 from the same links.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("player_high_quality", false).apply()
        val second = start(anime("h5-quality-low"), 0)
        second.onLinksLoaded(links())
        assertEquals("360", qualityOf(second))
    }

    @Test
    fun aNewIntentDropsTheLinksStillLoadingForTheOldAnime() {
        // Keeps the controller so newIntent can be delivered to the same activity.
        val player = Robolectric.buildActivity(AnimePlayer::class.java, intent(onePiece(), 0)).setup()
        player.newIntent(intent(anime("h5-new-intent"), 0))
        // Gives the old anime's link loading 3 seconds to finish. The current episode must then be
        // the new anime's first one, with no links.
        settle(3_000)
        val episode = AnimePlayer::class.java.getDeclaredField("currentEpisode").apply { isAccessible = true }.get(player.get()) as Episode
        assertEquals("http://h5.invalid/h5-new-intent/1", episode.url)
        assertEquals(emptyList<LinkPlay>(), episode.links)
    }

    @Test
    fun fullScreenWaitsForAVideoSizeEvenAfterTheOrientationButton() {
        val player = start(anime("h5-fit"), 0)
        val video = player.findViewById<VideoView>(R.id.videoView)!!
        // Orientation and then full screen with no video size event, so after a second of looper
        // time scaleX must still be 1.
        player.onClickChangeOrientation(video)
        player.onClickFullScreen(video)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, video.scaleX)
    }

    @Test
    fun aCueIsFoundFromItsStartToItsEnd() {
        val player = start(anime("h5-subtitle"), 0)
        // An SRT cue from 1000 to 2500 ms with italic markup and CRLF line ends, and an XML cue
        // with start 4 and dur 1, which is 4000 to 5000 ms.
        val srt = "1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>Hello</i>\r\n"
        val xml = File(app.cacheDir, "cues.xml")
        xml.writeText("<transcript><text start=\"4\" dur=\"1\">Bye</text></transcript>")
        @Suppress("UNCHECKED_CAST")
        val cues = AnimePlayer::class.java.getDeclaredField("subtitles").apply { isAccessible = true }.get(player) as ArrayList<SubtitleCue>
        cues.addAll(SubtitleParser.parseSrt(srt) + SubtitleParser.parseXml(xml))
        // Both ends of a cue are included: 999 finds nothing, 1000 and 2500 find "Hello" with the
        // markup removed, 3000 falls between the cues, and 5000 still finds "Bye".
        assertNull(player.findSubtitleAt(999))
        assertEquals("Hello", player.findSubtitleAt(1000)!!.text)
        assertEquals("Hello", player.findSubtitleAt(2500)!!.text)
        assertNull(player.findSubtitleAt(3000))
        assertEquals("Bye", player.findSubtitleAt(5000)!!.text)
    }

    @Test
    fun timesAreFormatted() {
        val player = start(anime("h5-time"), 0)
        // Sign, then minutes and seconds as two digits each. 3700000 ms is 3700 s, which is 61 min
        // 40 s: minutes are not carried into hours.
        assertEquals("+01 : 05", player.formatTime(65000))
        assertEquals("-00 : 05", player.formatTime(-5000))
        assertEquals("+61 : 40", player.formatTime(3700000))
    }
}
