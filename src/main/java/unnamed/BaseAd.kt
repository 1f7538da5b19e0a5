package unnamed

import android.content.Context

/**
 * One ad of an ad network: it loads, shows and reports what happens to its listener.
 */
abstract class BaseAd(protected val context: Context, val listener: Listener) {

    interface Listener {
        fun onAdLoaded()
        fun onAdFailed()
        fun onAdShowed()
        fun onAdClosed()
        fun onAdClicked()

        // A load that fails is a failed ad.
        fun onAdLoadFailed() {
            onAdFailed()
        }
    }

    open fun load() {
        Logger.log("BaseAd", "load ${javaClass.simpleName}")
    }

    abstract val isReady: Boolean

    abstract fun show()

    abstract fun destroy()
}
