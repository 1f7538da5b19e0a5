/*
 * Lists the VIP packs the user does not yet own and starts a purchase or subscription when one is
 * tapped. onCreate builds the list once from the JSON in AppConfig.packageVip, checks ownership
 * through the billing manager, and hands the result to PackAdapter. A billing listener is added in
 * onCreate and removed in onDestroy: a completed purchase closes the screen, and an error shows a
 * toast. Leaving by Back or the toolbar arrow opens the one-time lifetime offer instead, but only
 * once and never for vip users.
 */
package xyz.bralenix.animetv.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.anjlab.android.iab.v3.PurchaseInfo
import kotlinx.android.synthetic.main.activity_upgrade_vip.*
import org.json.JSONArray
import org.json.JSONException
import unnamed.AppConfig
import unnamed.BillingManager
import unnamed.Logger
import unnamed.PackAdapter
import unnamed.SpacingItemDecoration
import unnamed.currentPackageVip
import unnamed.showOneTimeOffer
import unnamed.vip
import xyz.kicu.animevsub.R

class UpgradeVipActivity : BaseActivity() {

    /**
     * Created on first access: a first isSubscribed or isPurchased call in loadVipPacks, or
     * registerBilling at the latest.
     */
    private val billingManager: BillingManager by lazy {
        BillingManager.create(this)
    }
    private val billingListener = object : BillingManager.Listener {
        override fun onProductPurchased(productId: String, info: PurchaseInfo) {
            finish()
        }

        override fun onPurchaseError(code: Int, e: Throwable) {
            Toast.makeText(this@UpgradeVipActivity,
                    getString(R.string.purchase_error), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        when {
            // showOneTimeOffer is set before the offer launches, so the offer appears once; after
            // that, and for vip users, Back behaves normally.
            showOneTimeOffer or vip -> {
                super.onBackPressed()
            }
            else -> {
                showOneTimeOffer = true
                startActivity(Intent(this, OneTimeUpgradeLifetimeActivity::class.java))
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_vip)
        initToolbar()
        initPackageList()
        registerBilling()
    }

    override fun onDestroy() {
        billingManager.removeListener(billingListener)
        super.onDestroy()
    }

    /**
     * discount and alert become "" when absent. A pack is kept only if it is "sub" and not
     * subscribed, or "lifetime" and not purchased; other types are dropped. A JSON error ends the
     * loop, but packs parsed before the bad element are still returned.
     */
    private fun loadVipPacks(): List<VipPack> {
        val packList: MutableList<VipPack> = ArrayList()
        try {
            val array = JSONArray(AppConfig.instance.packageVip)
            for (i in 0 until array.length()) {
                val `object` = array.getJSONObject(i)
                val id = `object`.getString("id")
                val title = `object`.getString("title")
                val price = `object`.getString("price")
                val discount = if (`object`.has("discount")) `object`.getString("discount") else ""
                val type = `object`.getString("type")
                val alert = if (`object`.has("alert")) `object`.getString("alert") else ""
                val icon = `object`.getString("icon")
                val subNotSubscribed = type == "sub" && !billingManager.isSubscribed(id)
                val lifeNotPurchased = type == "lifetime" && !billingManager.isPurchased(id)
                if (subNotSubscribed || lifeNotPurchased) {
                    val item = VipPack(id, title, price, discount, type, alert, icon)
                    packList.add(item)
                }
            }
        } catch (e: JSONException) {
            Logger.logError(e)
        }
        return packList
    }

    private fun registerBilling() {
        billingManager.addListener(billingListener)
    }

    private fun initPackageList() {
        val data = loadVipPacks()
        val adapter = PackAdapter(data)
        adapter.setOnItemClickListener {
            if (it.type == "sub") {
                // With no current VIP package a plain subscribe starts. Otherwise the current
                // package id is passed along with the chosen one.
                if (currentPackageVip.isEmpty()) {
                    billingManager.subscribe(this@UpgradeVipActivity, it.id)
                } else {
                    billingManager.subscribeWithAccount(
                            this@UpgradeVipActivity, currentPackageVip, it.id)
                }
            } else {
                // Any non-"sub" pack is bought as a one-time purchase. Since loadVipPacks keeps
                // only "sub" and "lifetime", this is the lifetime path.
                billingManager.purchase(this@UpgradeVipActivity, it.id)
            }
        }
        packagesView.adapter = adapter
        packagesView.layoutManager = LinearLayoutManager(this)
        packagesView.addItemDecoration(
            SpacingItemDecoration(1,
                    resources.getDimensionPixelOffset(R.dimen.padding_material))
        )
    }

    private fun initToolbar() {
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.inflateMenu(R.menu.menu_upgrade_vip)
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.restore) {
                showRestoreDialog(this)
            }
            // Returning false reports the menu click as not consumed.
            false
        }
    }

    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, UpgradeVipActivity::class.java))
        }
    }
}
