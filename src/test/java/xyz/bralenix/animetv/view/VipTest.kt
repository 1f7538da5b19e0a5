/*
 * Checks the VIP flow: which packs the upgrade screen lists, how purchases change the stored VIP
 * state, and the one-time lifetime offer shown on leaving the upgrade screen. setUp opens
 * preferences, wipes Hawk and stores a three-pack package_vip JSON before every test. As a result,
 * each screen and BillingManager reads the same catalogue and starts from a user who is not VIP.
 */
package xyz.bralenix.animetv.view

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import unnamed.BillingManager
import unnamed.currentPackageVip
import unnamed.getVip
import unnamed.showOneTimeOffer
import unnamed.vip
import xyz.kicu.animevsub.R

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VipTest {

    @Before
    fun setUp() {
        BaseActivity.initPrefs(RuntimeEnvironment.getApplication())
        Hawk.deleteAll()
        // The three packs have the types sub, lifetime and gift; the upgrade list is expected to
        // show two of them and the lifetime offer one.
        Hawk.put("package_vip", """[{"id":"vip_month","title":"M","price":"1","type":"sub","icon":"crown"},
            {"id":"vip_life","title":"L","price":"9","type":"lifetime","icon":"crown"},
            {"id":"gift","title":"G","price":"2","type":"gift","icon":"crown"}]""")
    }

    @Test
    fun upgradeListsTheUnpaidPacksAndEveryPurchaseAnswersUnpaid() {
        assertFalse(getVip())
        val activity = Robolectric.buildActivity(UpgradeVipActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.packagesView)!!
        assertEquals(2, list.adapter!!.itemCount)

        // A RecyclerView creates no child rows until it is measured and laid out; without these
        // calls, getChildAt(1) would be null.
        list.measure(1000, 1000)
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(1).performClick()
        // Idling runs whatever the purchase attempt posted, so the error toast exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast())
        assertFalse(vip)
    }

    @Test
    fun onlyABoughtVipPackMakesTheUserVip() {
        val billing = BillingManager.create(RuntimeEnvironment.getApplication())
        // donate_small is not a pack in package_vip, so buying it leaves vip false; vip_life is,
        // so buying it sets vip and records it as the current pack.
        billing.onProductPurchased("donate_small", null)
        assertFalse(vip)
        billing.onProductPurchased("vip_life", null)
        assertTrue(vip)
        assertEquals("vip_life", currentPackageVip)
    }

    @Test
    fun backShowsTheLifetimeOfferOnlyOnce() {
        val first = Robolectric.buildActivity(UpgradeVipActivity::class.java).setup().get()
        // The first back stores showOneTimeOffer and opens the offer screen instead of only
        // closing.
        first.onBackPressed()
        assertEquals(OneTimeUpgradeLifetimeActivity::class.java.name,
                shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(showOneTimeOffer)

        val offer = Robolectric.buildActivity(OneTimeUpgradeLifetimeActivity::class.java).setup().get()
        assertEquals(1, offer.findViewById<RecyclerView>(R.id.packagesView)!!.adapter!!.itemCount)

        val second = Robolectric.buildActivity(UpgradeVipActivity::class.java).setup().get()
        // With the offer flag already set, a second back just finishes and starts nothing.
        second.onBackPressed()
        assertNull(shadowOf(second).nextStartedActivity)
        assertTrue(second.isFinishing)
    }

}
