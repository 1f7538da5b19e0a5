/*
 * Exercises the game center screens. The list activity must put the configured game list into its
 * WebView through loadDataWithBaseURL once the local config is loaded. Opening a store link from a
 * game hands the link to another activity, finishes the game and bumps a Hawk counter. A download
 * that no app can open must leave the game running.
 */
package xyz.bralenix.animetv.ads.gamecenter

import android.content.Intent
import android.webkit.WebView
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AppConfig
import xyz.bralenix.animetv.view.BaseActivity
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GameCenterTest {

    @Test
    fun theGameCenterShowsTheConfiguredGameList() {
        // The config that Splash loads at start names the list.
        BaseActivity.initPrefs(RuntimeEnvironment.getApplication())
        // The local config has to be loaded before the activity is built, because the list comes
        // from it.
        AppConfig.loadLocalConfig(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(GameCenterActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)!!
        // The page is loaded asynchronously, so the main looper is driven until the WebView shadow
        // records a load.
        val page = waitFor("game list") { shadowOf(webView).lastLoadDataWithBaseURL }
        assertEquals("https://1.flygame.io/games", page.baseUrl)
        assertTrue(page.data.contains("Block Stack"))
        // The rendered list must not contain the lead-class block.
        assertFalse(page.data.contains("class=\"lead\""))
    }

    @Test
    fun aStoreLinkInAGameLeavesTheWebViewAndIsCounted() {
        val game = Robolectric.buildActivity(GameActivity::class.java,
                Intent().putExtra("game_url", "https://1.flygame.io/game/1")).setup().get()
        // The started intent must carry exactly this link, the game must be finishing, and
        // store_link_opened must read 1.
        game.openAppInStore("https://play.google.com/store/apps/details?id=x")
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(game).nextStartedActivity.dataString)
        assertTrue(game.isFinishing)
        assertEquals(1, Hawk.get("store_link_opened", 0))
    }

    @Test
    fun aDownloadThatNoAppOpensKeepsTheGameOpen() {
        val game = Robolectric.buildActivity(GameActivity::class.java,
                Intent().putExtra("game_url", "https://1.flygame.io/game/1")).setup().get()
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, so the APK download below has no app to go to.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(game.findViewById<WebView>(R.id.webview)).downloadListener
                .onDownloadStart("https://1.flygame.io/game/1.apk", "", "", "application/vnd.android.package-archive", 0)
        assertFalse(game.isFinishing)
    }
}
