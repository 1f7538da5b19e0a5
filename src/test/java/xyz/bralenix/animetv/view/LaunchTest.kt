/*
 * Runs the app's start-up under Robolectric: the splash checks and the hand-off to MainActivity,
 * the version dialog that only lets the user close the app, and back navigation between bottom-bar
 * tabs. The first test builds MainActivity from the intent the splash started, so the two screens
 * run in the same order they would on a device. The second test writes Hawk preferences and sets
 * the checked and matchId flags before the splash is built, so the splash takes the blocking path.
 */
package xyz.bralenix.animetv.view

import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.orhanobut.hawk.Hawk
import com.roughike.bottombar.BottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.HomeTabsFragment
import unnamed.checked
import unnamed.country
import unnamed.getAnimeSource
import unnamed.getNumberLaunchApp
import unnamed.matchId
import xyz.bralenix.animetv.job.PushNewMovieJob
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.view.home.MainActivity
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.startedFrom

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LaunchTest {

    @Test
    fun splashChecksPicksASourceAndOpensTheMainScreenWithItsHome() {
        // setup() runs create, start and resume, so the splash has finished its checks and started
        // its next screen before that intent is read.
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        val next = startedFrom(splash)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The stub store page gives this build's version, so the IP's country (VN, a supported
        // one) decides; the configured source answers.
        assertTrue(checked && matchId)
        assertEquals("VN", country)
        assertEquals(AnimeSource.ANIMEHAY, getAnimeSource())

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Idling the main looper runs any work MainActivity posted while starting, so the home
        // fragment and the scheduled job exist before they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val home = main.supportFragmentManager.findFragmentById(R.id.content)
        assertNotNull(home)
        assertFalse(home is HomeTabsFragment)
        assertEquals(1, getNumberLaunchApp())
        val scheduler = main.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // single() also asserts that exactly one job is pending, so scheduling a second job of any
        // kind fails here.
        assertEquals(PushNewMovieJob::class.java.name, scheduler.allPendingJobs.single().service.className)
    }

    @Test
    fun aNewerConfiguredVersionThatBlocksThisOneOffersOnlyToCloseTheApp() {
        // Preferences are opened before the Hawk writes below; the splash is built only afterwards
        // and must find these values when it starts.
        BaseActivity.initPrefs(RuntimeEnvironment.getApplication())
        Hawk.put("initial_local", true)
        // A configured version of 120 together with force_update is expected to block this build,
        // so the splash must not move on.
        Hawk.put("current_version", 120)
        Hawk.put("force_update", true)
        // These are the flags the first test sees once the splash checks pass; setting them in
        // advance starts this run from that state.
        checked = true
        matchId = true
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val close = dialog.getActionButton(WhichButton.NEGATIVE)
        assertEquals(splash.getString(R.string.finish_app), close.text.toString())
        // No next activity means the splash stays on the dialog and never reaches MainActivity.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun backFromAnotherTabReturnsHomeAndBackOnHomeFinishes() {
        BaseActivity.initPrefs(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = main.findViewById<BottomBar>(R.id.bottomBar)!!
        bar.selectTabWithId(R.id.tab_favorites)
        // Back from favourites is expected to select tab_movie without finishing; only a second
        // back, pressed on that tab, finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.tab_movie, bar.currentTabId)
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
