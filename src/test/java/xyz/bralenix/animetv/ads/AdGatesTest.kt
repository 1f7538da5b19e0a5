/*
 * Checks the ad and VIP gates under Robolectric: how a SplashAd walks its configured placements,
 * that the action interstitial loads once and never makes its caller wait, when the player banner
 * shows, and which VIP packs the upgrade screen lists. Every test starts from wiped Hawk storage.
 * Ad loads are counted by the "BaseAd" lines that ShadowLog has recorded, so a count is only
 * meaningful after the log is cleared or in a fresh test. Posted work is drained by idling the
 * main looper before anything is asserted.
 */
package xyz.bralenix.animetv.ads

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import unnamed.AdListener
import unnamed.AdsManager
import unnamed.SplashAd
import unnamed.checked
import unnamed.matchId
import unnamed.vip
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.view.AnimePlayer
import xyz.bralenix.animetv.view.BaseActivity
import xyz.bralenix.animetv.view.UpgradeVipActivity
import xyz.kicu.animevsub.R

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AdGatesTest {
    /**
     * One application context shared by every test, used to build the ads, the activities and the
     * shared preferences.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // Prefs are set up first, then every stored Hawk value is wiped, so no gate or ad config
        // written by an earlier test leaks into this one.
        BaseActivity.initPrefs(app)
        Hawk.deleteAll()
    }

    /** Ad loads attempted so far: each one is logged by BaseAd.load. */
    private fun loadAttempts() = ShadowLog.getLogsForTag("BaseAd").size

    /**
     * Attaches a listener that only counts onAdFailed calls. The count sits in a one-element array
     * so the anonymous listener can change it. The live array is returned, so reading failed[0]
     * after load sees every failure since.
     */
    private fun failuresOf(ad: SplashAd): IntArray {
        val failed = intArrayOf(0)
        ad.setListener(object : AdListener {
            override fun onAdLoaded() {}
            override fun onAdFailed() { failed[0]++ }
            override fun onAdShowed() {}
            override fun onAdClosed() {}
            override fun onAdClicked() {}
        })
        return failed
    }

    @Test
    fun theSplashAdTriesEachPlacementInTurnAndFailsOnceAfterTheLast() {
        // Each pair is a placement config and the loads it should cause: an array holding a bare
        // id and an object id gives 2, a plain string is one placement, an empty array gives 0,
        // and the malformed "[oops" also gives 0. Every case must end in exactly one failure.
        for ((config, attempts) in listOf("""["a", {"id": "b"}]""" to 2, "splash" to 1, "[]" to 0, "[oops" to 0)) {
            // Clears the log so loadAttempts counts only this config's loads.
            ShadowLog.clear()
            val ad = SplashAd(app)
            ad.setAdUnitId(config)
            val failed = failuresOf(ad)
            ad.load()
            // Lets any main-thread work posted by load run before counting.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(config, attempts, loadAttempts())
            assertEquals(config, 1, failed[0])
        }
    }

    @Test
    fun theActionAdLoadsItsOwnPlacementAndNeverHoldsUpTheTab() {
        // A single plain placement for the action ad, so init should cause exactly one load.
        Hawk.put("ad_config_action", "tab_a")
        val ads = AdsManager.getInstance(app)
        ads.init()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, loadAttempts())
        var done = 0
        // A delay of 0 and one of Long.MAX_VALUE: both callbacks must have run before the
        // assertion, with no looper idling between, so even a huge delay never holds the caller
        // up.
        ads.showInterstitialAd(0) { done++ }
        ads.showInterstitialAd(Long.MAX_VALUE) { done++ }
        assertEquals(2, done)
    }

    @Test
    fun thePlayerBannerShowsOnlyWhenSwitchedOnForACheckedMatchedNonVipUser() {
        val anime = Anime("ad-gates", "Test", "", false).apply {
            episodes = listOf(Episode("1", "1", "http://h5.invalid/ad-gates/1"))
        }
        val intent = Intent(app, AnimePlayer::class.java).putExtra("anime", anime).putExtra("position_episode", 0)
        // switch, checked, matchId, vip -> shown
        for ((gates, shown) in listOf(
            listOf(true, true, true, false) to true,
            listOf(false, true, true, false) to false,
            listOf(true, false, true, false) to false,
            listOf(true, true, false, false) to false,
            listOf(true, true, true, true) to false
        )) {
            // Gate order is the Hawk banner switch, then the checked, matchId and vip globals.
            // Only the first row, with the switch on, checked, matched and not VIP, shows the
            // banner; each other row flips one gate.
            Hawk.put("show_banner_in_player", gates[0])
            checked = gates[1]
            matchId = gates[2]
            vip = gates[3]
            // A fresh player per row, so the banner reflects the gates set just before it was
            // created.
            val player = Robolectric.buildActivity(AnimePlayer::class.java, intent).setup().get()
            val banner = player.findViewById<View>(R.id.banner)!!
            assertEquals(gates.toString(), shown, banner.visibility == View.VISIBLE)
        }
    }

    @Test
    fun upgradeLeavesOutThePacksTheStoreCacheAlreadyOwns() {
        // Three packs: two subscriptions and one lifetime pack.
        Hawk.put("package_vip", """[{"id":"vip_month","title":"M","price":"1","type":"sub","icon":"crown"},
            {"id":"vip_year","title":"Y","price":"5","type":"sub","icon":"crown"},
            {"id":"vip_life","title":"L","price":"9","type":"lifetime","icon":"crown"}]""")
        // The billing library's own local cache of what the store account owns.
        val base = "${app.packageName}_preferences"
        // Builds one entry in the cache format: the id, a separator, purchase JSON with
        // purchaseState 0, another separator, and a fixed signature text.
        fun owned(id: String) = """$id>>>>>{"productId":"$id","purchaseState":0}>>>>>sig"""
        // commit writes synchronously, so the entries are on disk before the activity is built.
        app.getSharedPreferences(base, Context.MODE_PRIVATE).edit()
            .putString("$base.subscriptions.cache.v2_6", owned("vip_month"))
            .putString("$base.products.cache.v2_6", owned("vip_life"))
            .commit()
        val activity = Robolectric.buildActivity(UpgradeVipActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.packagesView)!!
        // vip_month is owned through the subscriptions cache and vip_life through the products
        // cache, which leaves only vip_year: 3 packs minus 2 gives 1.
        assertEquals(1, list.adapter!!.itemCount)
        // Owning packs only through the cache must not switch vip on.
        assertTrue(!vip)
    }
}
