package unnamed

import android.content.Context

/**
 * The interstitial shown between actions (the tab changes): one ad kept loaded, shown at most once
 * per time limit. Its placements are the config's "ad_config_action".
 */
class AdsManager private constructor(private val appContext: Context) {
    private val ad = FullScreenAd(appContext)
    private var initialized = false
    private var lastShown = 0L

    fun init() {
        if (!initialized) {
            initialized = true
            ad.setConfig(AppConfig.getString("ad_config_action", "[]"))
            ad.setListener(object : BaseAd.Listener {
                override fun onAdLoaded() {}
                override fun onAdFailed() {}
                override fun onAdShowed() {}
                override fun onAdClicked() {}
                override fun onAdClosed() {
                    load()
                }
            })
        }
        load()
    }

    fun load() {
        if (!initialized) {
            init()
        } else if (!ad.isReady) {
            ad.load()
        }
    }

    /**
     * Shows the loaded ad unless one was shown less than timeLimit ms ago; onDone runs either way.
     */
    fun showInterstitialAd(timeLimit: Long, onDone: () -> Unit) {
        val now = System.currentTimeMillis()
        if (now - lastShown >= timeLimit && ad.isReady) {
            lastShown = now
            ad.show()
        }
        onDone()
    }

    fun destroy() {
        ad.destroy()
        initialized = false
    }

    companion object {
        private var instance: AdsManager? = null

        @JvmStatic
        fun getInstance(context: Context): AdsManager {
            val app = context.applicationContext
            return instance?.takeIf { it.appContext === app } ?: AdsManager(app).also { instance = it }
        }
    }
}
