package xyz.bralenix.animetv.view

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import unnamed.AppConfig
import unnamed.checked
import unnamed.country
import unnamed.getAnimeSource
import unnamed.matchId
import unnamed.setAnimeSourceManualConfig
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Locale
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.view.home.MainActivity
import xyz.bralenix.animetv.settle
import xyz.bralenix.animetv.startedFrom
import xyz.bralenix.animetv.waitUntil

/** Splash's source rules and MainActivity's start-ad gate (LaunchTest has the launch itself). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LaunchRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun prefs() {
        BaseActivity.initPrefs(app)
        Hawk.deleteAll()
        // No bundled config: the values come from the stub's remote config and each test.
        Hawk.put("initial_local", true)
    }

    /** A launch that already passed its checks goes straight to source selection. */
    private fun pickedSource(): AnimeSource {
        checked = true
        matchId = true
        startedFrom(Robolectric.buildActivity(Splash::class.java).setup().get())
        return getAnimeSource()
    }

    private fun silence(vararg sources: AnimeSource) = sources.forEach {
        // The stub answers 404 for a path its site doesn't have.
        AppConfig.instance.setString(it.name.lowercase(), "https://" + java.net.URI(it.getBaseUrl()).host + "/gone")
    }

    @Test
    fun theConfiguredSourceGoesFirstThenTheFirstThatAnswersElseMyAnimeList() {
        AppConfig.instance.setString("source_anime", "vuighe")
        assertEquals(AnimeSource.VUIGHE, pickedSource())
        // A Turkish device upper-cases "i" to a dotted "İ"; the configured name still matches.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        try {
            assertEquals(AnimeSource.VUIGHE, pickedSource())
        } finally {
            Locale.setDefault(locale)
        }
        // A name that is no source leaves the splash with the manually chosen one.
        AppConfig.instance.setString("source_anime", "no such source")
        setAnimeSourceManualConfig(AnimeSource.ANIME47)
        assertEquals(AnimeSource.ANIME47, pickedSource())
        AppConfig.instance.setString("source_anime", "vuighe")
        silence(AnimeSource.VUIGHE, AnimeSource.ANIMEHAY)
        assertEquals(AnimeSource.ANIME47, pickedSource())
        silence(AnimeSource.ANIME47, AnimeSource.ANIMETVN, AnimeSource.MYANIMELIST)
        assertEquals(AnimeSource.MYANIMELIST, pickedSource())
        // Offline, the manually chosen source is taken without asking any.
        setAnimeSourceManualConfig(AnimeSource.ANIMETVN)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(AnimeSource.ANIMETVN, pickedSource())
    }

    @Test
    fun aCountryOutsideTheConfiguredListLeavesMatchIdOff() {
        checked = false
        matchId = false
        val splash = Robolectric.buildActivity(Splash::class.java).create().get()
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 30_000
        while (shadowOf(splash).nextStartedActivity == null) {
            assertTrue("nothing started from Splash", System.currentTimeMillis() < deadline)
            // The remote config (listing VN) lands in its own main-thread task, in any order with
            // the country's; the list is set back before each task so the country check sees it.
            if (AppConfig.instance.supportCountries != listOf("US")) AppConfig.instance.setString("sp_ct", "US")
            if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
        }
        // The stub's IP is in VN.
        assertEquals("VN", country)
        assertTrue(checked)
        assertFalse(matchId)
    }

    @Test
    fun leavingTheSplashEndsItsPendingChecks() {
        checked = false
        matchId = false
        Robolectric.buildActivity(Splash::class.java).create().destroy()
        settle(3_000)
        assertFalse(checked)
    }

    @Test
    fun aRemoteConfigThatCannotBeFetchedStillEnds() {
        val proxies = ProxySelector.getDefault()
        // As offline: every connection goes through a port that nothing listens on.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", 9)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        var done = false
        try {
            AppConfig.fetchNetworkConfig { done = true }
            waitUntil("end of the config fetch", 10_000) { done }
        } finally {
            ProxySelector.setDefault(proxies)
        }
    }

    /** Whether MainActivity's start asks the ad stand-in for an ad (it never fills one). */
    private fun startAdRequested(key: String? = null, value: Any? = null): Boolean {
        Hawk.put("show_ad_at_start_app", true)
        Hawk.put("ad_config_start_app", "start")
        Hawk.put("show_start_ad_after_number_launch", 3)
        Hawk.put("number_launch_app", 4)
        Hawk.put("last_time_show_start_app_ad", System.currentTimeMillis() - 3_700_000L)
        Hawk.put("vip", false)
        Hawk.put("checked", true)
        Hawk.put("match_id", true)
        if (key != null) Hawk.put(key, value)
        ShadowLog.clear()
        Robolectric.buildActivity(MainActivity::class.java).create()
        return ShadowLog.getLogsForTag("BaseAd").any { "IronSourceInterstitialAd" in it.msg }
    }

    @Test
    fun theStartAdIsAskedForOnlyWhenEveryConditionHolds() {
        assertTrue(startAdRequested())
        val closers = listOf("show_ad_at_start_app" to false, "number_launch_app" to 3, "vip" to true,
                "last_time_show_start_app_ad" to System.currentTimeMillis() - 3_000_000L,
                "checked" to false, "match_id" to false)
        for ((key, value) in closers) assertFalse(key, startAdRequested(key, value))
    }
}
