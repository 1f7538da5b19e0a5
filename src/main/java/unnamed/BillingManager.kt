package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseInfo
import org.json.JSONArray
import org.json.JSONException

/**
 * The app's billing over the anjlab library (BillingProcessor). Google Play's billing service is
 * not on this machine: the library never connects, owns nothing and buys nothing, so every pack
 * answers unpaid. vip and currentPackageVip follow only what the library reports as bought.
 */
class BillingManager private constructor(private val appContext: Context) : BillingProcessor.IBillingHandler {

    interface Listener {
        fun onProductPurchased(productId: String, info: PurchaseInfo)
        fun onPurchaseError(code: Int, e: Throwable)
    }

    private val listeners = mutableListOf<Listener>()
    private val processor = BillingProcessor(appContext, AppConfig.getBillingKey(), this)

    init {
        processor.initialize()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isSubscribed(productId: String): Boolean = processor.isSubscribed(productId)

    fun isPurchased(productId: String): Boolean = processor.isPurchased(productId)

    fun subscribe(activity: Activity, productId: String) {
        started(processor.subscribe(activity, productId))
    }

    // Moves the current subscription (oldProductId) to productId.
    fun subscribeWithAccount(activity: Activity, oldProductId: String, productId: String) {
        started(processor.updateSubscription(activity, oldProductId, productId))
    }

    fun purchase(activity: Activity, productId: String) {
        started(processor.purchase(activity, productId))
    }

    // Donations are consumed once bought, so they can be bought again.
    fun consume(productId: String) {
        processor.consumePurchaseAsync(productId, object : BillingProcessor.IPurchasesResponseListener {
            override fun onPurchasesSuccess() {}
            override fun onPurchasesError() {}
        })
    }

    // Reloads what the store account owns; onDone gets whether a VIP pack is owned.
    fun restore(onDone: (Boolean) -> Unit) {
        if (!processor.isConnected) {
            onDone(false)
            return
        }
        processor.loadOwnedPurchasesFromGoogleAsync(object : BillingProcessor.IPurchasesResponseListener {
            override fun onPurchasesSuccess() {
                updateVip()
                onDone(vip)
            }

            override fun onPurchasesError() {
                onDone(false)
            }
        })
    }

    private fun started(started: Boolean) {
        // The library answers false without a callback when the billing service is unavailable.
        if (!started && !processor.isConnected) {
            onBillingError(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                    IllegalStateException("Billing service unavailable"))
        }
    }

    private fun vipPackIds(): List<String> {
        return try {
            val array = JSONArray(AppConfig.packageVip)
            (0 until array.length()).map { array.getJSONObject(it).getString("id") }
        } catch (e: JSONException) {
            Logger.logError(e)
            emptyList()
        }
    }

    private fun updateVip() {
        val owned = vipPackIds().firstOrNull { isSubscribed(it) || isPurchased(it) }
        vip = owned != null
        currentPackageVip = owned ?: ""
    }

    override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
        if (vipPackIds().contains(productId)) {
            vip = true
            currentPackageVip = productId
        }
        if (details != null) {
            listeners.toList().forEach { it.onProductPurchased(productId, details) }
        }
    }

    override fun onPurchaseHistoryRestored() {
        updateVip()
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Logger.log("BillingManager", "billing error $errorCode")
        val e = error ?: IllegalStateException("Billing error $errorCode")
        listeners.toList().forEach { it.onPurchaseError(errorCode, e) }
    }

    override fun onBillingInitialized() {
        updateVip()
    }

    companion object {
        private var instance: BillingManager? = null

        @JvmStatic
        fun create(context: Context): BillingManager {
            val app = context.applicationContext
            return instance?.takeIf { it.appContext === app } ?: BillingManager(app).also { instance = it }
        }
    }
}
