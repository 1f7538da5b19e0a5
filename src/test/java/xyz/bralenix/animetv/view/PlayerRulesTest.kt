/*
 * Drives AnimePlayer and AnimeLoader directly to check seek bounds, resume per episode, repeated
 * play-link resolution and lotus link filtering. Each player test goes through playMinute, which
 * opens the activity and swaps in a silent source of known length, so positions and durations are
 * exact. Hawk values and the loader's record of played URLs persist across tests, so both are
 * wiped after each test. Without that, one test's saved positions or links would leak into the
 * next.
 */
package xyz.bralenix.animetv.view

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.AnimeDatabase
import unnamed.AnimeLoader
import unnamed.Callback
import unnamed.LinkTracker
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.settle
import xyz.bralenix.animetv.waitUntil

/** The player's rules: seeks within the video, the saved position per episode, links played once, lotus links. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun prefs() = BaseActivity.initPrefs(app)

    @After
    fun clean() {
        Hawk.deleteAll()
        AnimeLoader.clearLoadedPlayUrls()
    }

    /**
     * Two episodes on the reserved .invalid domain, which never resolves, so no real request can
     * succeed; the id keeps each test's saved progress separate.
     */
    private fun anime(id: String) = Anime(id, "Test", "", false).apply {
        episodes = listOf(Episode("1", "1", "http://t8.invalid/$id/1"), Episode("2", "2", "http://t8.invalid/$id/2"))
    }

    /** The player on an episode whose links never come, given a silent video of 60 s (no decoders are needed for its length). */
    private fun playMinute(anime: Anime, episode: Int): Pair<AnimePlayer, VideoView> {
        val intent = Intent(app, AnimePlayer::class.java).putExtra("anime", anime).putExtra("position_episode", episode)
        val player = Robolectric.buildActivity(AnimePlayer::class.java, intent).setup().get()
        val video = player.findViewById<VideoView>(R.id.videoView)!!
        // SilenceMediaSource takes its length in microseconds, so 60_000_000 is 60 s and the
        // duration reads 60_000 ms.
        video.setVideoURI(null, SilenceMediaSource(60_000_000L))
        // Preparation is asynchronous, so the test waits until the player reports the new length
        // before any seek.
        waitUntil("duration") { video.duration == 60_000L }
        return player to video
    }

    @Test
    fun seeksStayWithinTheVideo() {
        val (player, video) = playMinute(anime("t8-seek"), 0)
        video.seekTo(5_000)
        player.findViewById<View>(R.id.rewind10)!!.performClick()
        // Rewinding 10 s from 5 s would reach -5 s; the player clamps the position to 0.
        assertEquals(0L, video.currentPosition)
        video.seekTo(20_000)
        player.findViewById<View>(R.id.foward10)!!.performClick()
        // Forward from 20 s adds 10 s, giving 30 s.
        assertEquals(30_000L, video.currentPosition)

        // A swipe over the full width is 90 s: from 30 s to the left it stops at the start.
        val (w, y) = video.width.toFloat() to video.height / 2f
        val t = SystemClock.uptimeMillis()
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0))
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.9f - w, y, 0))
        // The seek label shows the clamped offset, -30 s as "-00 : 30", with the total length "01
        // : 00" in brackets.
        assertEquals("-00 : 30(01 : 00)", player.findViewById<TextView>(R.id.time_seek)!!.text.toString())
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.9f - w, y, 0))
        // After the finger lifts, the video sits at the clamped start.
        assertEquals(0L, video.currentPosition)

        video.seekTo(55_000)
        player.findViewById<View>(R.id.foward10)!!.performClick()
        // 55 s plus 10 s would pass the 60 s end, so the position stops at 60_000.
        assertEquals(60_000L, video.currentPosition)
    }

    @Test
    fun eachEpisodeResumesAtItsOwnSavedPosition() {
        val anime = anime("t8-resume")
        val database = AnimeDatabase.getInstance(app)
        // Episode 0 is saved at 42 s of 60 s, a position partway through, so it should resume
        // there.
        database.saveProgress(anime, anime.episodes[0], 42_000, 60_000)
        // A position at the end (the episode was finished) starts the video over.
        database.saveProgress(anime, anime.episodes[1], 60_000, 60_000)
        val (player, video) = playMinute(anime, 1)
        // onPrepared is where the saved position is applied, so it is called after the source is
        // ready and again after each episode change.
        player.onPrepared()
        assertEquals(0L, video.currentPosition)
        // Switching to episode 0 needs its own onPrepared call before its 42 s position can be
        // read back.
        player.onChangedEpisode(0)
        player.onPrepared()
        assertEquals(42_000L, video.currentPosition)
    }

    @Test
    fun aPlayLinkIsResolvedOnceUntilTheTrackerIsReset() {
        var answers = 0
        val callback = object : Callback {
            override fun onLinksLoaded(linkPlays: List<LinkPlay>) {
                answers++
            }
        }
        val embed = LinkPlay("https://ok.ru/videoembed/s" + Integer.toString(1101 * 7, 36), "[T]", isEmbed = true)
        AnimeLoader.playLink(app, embed, callback)
        // The repeated call for the same link must not produce a second answer.
        AnimeLoader.playLink(app, embed, callback)
        waitUntil("first answer") { answers == 1 }
        // A reset through a new LinkTracker is enough for the third call to answer again, so the
        // record it clears is shared rather than held per instance.
        LinkTracker().reset()
        AnimeLoader.playLink(app, embed, callback)
        waitUntil("second answer") { answers == 2 }
        // settle gives any late duplicate answer time to arrive before the count is checked.
        settle(1_000)
        assertEquals(2, answers)
    }

    @Test
    fun lotusLinksAreDroppedUnlessEnabled() {
        val links = listOf(LinkPlay("https://cdn.t8.invalid/1.mp4", "[T]"), LinkPlay("https://lotuscdn.vn/1.m3u8", "[T]"))
        val given = mutableListOf<List<LinkPlay>>()
        val callback = object : Callback {
            override fun onLinksLoaded(linkPlays: List<LinkPlay>) {
                given.add(linkPlays)
            }
        }
        AnimeLoader.dispatchLinks(app, callback, links)
        Hawk.put("enable_lotus", true)
        AnimeLoader.dispatchLinks(app, callback, links)
        // With enable_lotus unset, the lotuscdn link is dropped and only the first link is given;
        // once the flag is stored, both pass, so the record holds [first link] and then the full
        // list.
        assertEquals(listOf(links.take(1), links), given)
    }
}
