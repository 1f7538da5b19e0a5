/*
 * Offers the lifetime packs not yet owned, reusing parsePacks and showPacks from
 * DonateActivity.kt. The listener closes the screen after a purchase and shows a toast on a
 * purchase error. It is added in onCreate and removed in onDestroy.
 */
package xyz.bralenix.animetv.view

import android.os.Bundle
import android.widget.Toast
import com.anjlab.android.iab.v3.PurchaseInfo
import unnamed.AppConfig
import unnamed.BillingManager
import xyz.kicu.animevsub.R

/**
 * The offer shown once when leaving the VIP screen without buying: the lifetime packs not owned.
 */
class OneTimeUpgradeLifetimeActivity : BaseActivity() {
    private val billingManager by lazy { BillingManager.create(this) }
    private val billingListener = object : BillingManager.Listener {
        override fun onProductPurchased(productId: String, info: PurchaseInfo) {
            finish()
        }

        override fun onPurchaseError(code: Int, e: Throwable) {
            Toast.makeText(this@OneTimeUpgradeLifetimeActivity, R.string.purchase_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Given [a lifetime owned, b lifetime, c of another type], only b is listed. If every
        // lifetime pack is owned, the list is empty.
        val packs = parsePacks(AppConfig.packageVip).filter { it.type == "lifetime" && !billingManager.isPurchased(it.id) }
        showPacks(R.string.one_time_offer, packs) {
            billingManager.purchase(this, it.id)
        }
        billingManager.addListener(billingListener)
    }

    override fun onDestroy() {
        billingManager.removeListener(billingListener)
        super.onDestroy()
    }
}
