package unnamed

import android.content.Context

/**
 * The player's interstitial: one FullScreenAd on the config's "ad_config_end_play" placements,
 * kept loaded. The listener set last hears it; a closed ad is replaced by a new load.
 */
class InterstitialAds private constructor(context: Context) {
    private val ad = FullScreenAd(context)
    private var listener: BaseAd.Listener? = null

    init {
        ad.setConfig(AppConfig.getAdConfigEndPlay())
        ad.setListener(object : BaseAd.Listener {
            override fun onAdLoaded() { listener?.onAdLoaded() }
            override fun onAdFailed() { listener?.onAdFailed() }
            override fun onAdShowed() { listener?.onAdShowed() }
            override fun onAdClicked() { listener?.onAdClicked() }
            override fun onAdClosed() {
                listener?.onAdClosed()
                ad.load()
            }
        })
        ad.load()
    }

    fun setListener(listener: BaseAd.Listener?) {
        this.listener = listener
    }

    fun isReady(): Boolean = ad.isReady

    fun show() {
        ad.show()
    }

    companion object {
        private var instance: InterstitialAds? = null

        fun getInstance(context: Context): InterstitialAds =
            instance ?: InterstitialAds(context.applicationContext).also { instance = it }
    }
}
