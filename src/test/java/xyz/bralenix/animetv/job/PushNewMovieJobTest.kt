/*
 * Checks that PushNewMovieJob.checkNewMovie posts a notification only when the newest anime
 * differs from the one last stored for the current source. Config and source are set first because
 * the job reads both.
 */
package xyz.bralenix.animetv.job

import android.app.NotificationManager
import android.content.Context
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AppConfig
import unnamed.setAnimeSource
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.view.BaseActivity

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PushNewMovieJobTest {
    @Test
    fun onlyAnAnimeNewerThanTheLastSeenIsNotified() {
        val app = RuntimeEnvironment.getApplication()
        BaseActivity.initPrefs(app)
        AppConfig.loadLocalConfig(app)
        setAnimeSource(AnimeSource.ANIMEHAY)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // Two runs with no earlier value stored both return false and post nothing.
        assertFalse(PushNewMovieJob.checkNewMovie(app))
        assertFalse(PushNewMovieJob.checkNewMovie(app))
        assertEquals(0, notifications.allNotifications.size)

        // The key is last_new_movie_ plus the source name. An older link stored there makes the
        // next check report a new anime and post exactly one notification.
        Hawk.put("last_new_movie_ANIMEHAY", "https://animehay.tv/an-older-one")
        assertTrue(PushNewMovieJob.checkNewMovie(app))
        assertEquals(1, notifications.allNotifications.size)
    }
}
