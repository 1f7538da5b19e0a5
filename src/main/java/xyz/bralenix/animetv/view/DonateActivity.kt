/*
 * Builds purchase screens from pack lists held in the remote config. parsePacks turns the config's
 * JSON into VipPack objects, and showPacks lays them out with a click handler. DonateActivity
 * feeds both with the donation packs and buys through BillingManager. Its listener is added in
 * onCreate and removed in onDestroy; it consumes each purchased product and thanks the user.
 */
package xyz.bralenix.animetv.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.PurchaseInfo
import org.json.JSONArray
import org.json.JSONException
import unnamed.AppConfig
import unnamed.BillingManager
import unnamed.Logger
import unnamed.PackAdapter
import unnamed.SpacingItemDecoration
import xyz.kicu.animevsub.R

/**
 * Packs in the config's form (a JSON array of id, title and price, and the optional type, icon,
 * discount and alert); a malformed entry ends the list there.
 */
internal fun parsePacks(json: String): List<VipPack> {
    // Packs parsed before an error are kept. For [valid, missing "price", valid], getString throws
    // on the second entry and one pack is returned. Text that is not a JSON array gives an empty
    // list.
    val packs = ArrayList<VipPack>()
    try {
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // optString yields an empty string for an absent key, so only id, title and price can
            // throw.
            packs.add(VipPack(o.getString("id"), o.getString("title"), o.getString("price"),
                    o.optString("discount"), o.optString("type"), o.optString("alert"), o.optString("icon")))
        }
    } catch (e: JSONException) {
        // The error is logged and swallowed, so callers always get a list back.
        Logger.logError(e)
    }
    return packs
}

/**
 * Shows packs on the VIP screen's layout; a click buys the pack through BillingManager.
 */
internal fun BaseActivity.showPacks(titleRes: Int, packs: List<VipPack>, buy: (VipPack) -> Unit) {
    // Replaces the whole content view, so this belongs in onCreate and runs once per screen.
    setContentView(R.layout.activity_upgrade_vip)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
    toolbar.setTitle(titleRes)
    toolbar.setNavigationOnClickListener { onBackPressed() }
    val list = findViewById<RecyclerView>(R.id.packagesView)!!
    list.adapter = PackAdapter(packs).apply { setOnItemClickListener(buy) }
    list.layoutManager = LinearLayoutManager(this)
    // Each call adds another decoration to the list.
    list.addItemDecoration(SpacingItemDecoration(1, resources.getDimensionPixelOffset(R.dimen.padding_material)))
}

/**
 * Donations for a lifetime VIP: the config's donation packs, each bought and then consumed.
 */
class DonateActivity : BaseActivity() {
    /**
     * Created on first use, which is the addListener call in onCreate unless a pack is clicked
     * first.
     */
    private val billingManager by lazy { BillingManager.create(this) }
    private val billingListener = object : BillingManager.Listener {
        override fun onProductPurchased(productId: String, info: PurchaseInfo) {
            // Consumes the same product id that was just purchased, then thanks the user.
            billingManager.consume(productId)
            Toast.makeText(this@DonateActivity, R.string.donate_thanks, Toast.LENGTH_SHORT).show()
        }

        override fun onPurchaseError(code: Int, e: Throwable) {
            Toast.makeText(this@DonateActivity, R.string.purchase_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPacks(R.string.donate, parsePacks(AppConfig.getPacksDonate())) {
            billingManager.purchase(this, it.id)
        }
        billingManager.addListener(billingListener)
    }

    override fun onDestroy() {
        // Removing the listener stops purchase callbacks from reaching a destroyed activity.
        billingManager.removeListener(billingListener)
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, DonateActivity::class.java))
        }
    }
}
