/*
 * Adapts the IronSource interstitial SDK to BaseAd. load registers this object as the SDK's
 * interstitial listener and starts loading. The SDK callbacks for ready, load failure, opened,
 * closed and clicked are forwarded to the BaseAd listener. Readiness is asked of the SDK on each
 * read, and destroy unregisters the listener.
 */
package unnamed

import android.content.Context

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

class IronSourceInterstitialAd(
    context: Context,
    listener: BaseAd.Listener,
    private val adUnitId: String
) : BaseAd(context, listener), InterstitialListener {
    override fun load() {
        super.load()

        // The listener is set before loading so that this load's ready or failed callback reaches
        // this object.
        IronSource.setInterstitialListener(this)
        IronSource.loadInterstitial()
    }

    override val isReady: Boolean
        get() = IronSource.isInterstitialReady()

    override fun show() {
        // When no ad is ready, show does nothing and no listener callback fires.
        if (isReady) {
            IronSource.showInterstitial(adUnitId)
        }
    }

    override fun onInterstitialAdReady() {
        logDebug("IronsourceInterstitialWrapper", "onInterstitialAdReady")
        listener.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError) {
        logDebug("IronsourceInterstitialWrapper", "onInterstitialAdLoadFailed")
        listener.onAdLoadFailed()
    }

    override fun onInterstitialAdOpened() {
        listener.onAdShowed()
    }

    override fun onInterstitialAdClosed() {
        listener.onAdClosed()
    }

    override fun onInterstitialAdShowSucceeded() {

    }

    override fun onInterstitialAdShowFailed(error: IronSourceError) {

    }

    override fun onInterstitialAdClicked() {
        listener.onAdClicked()
    }

    override fun destroy() {
        IronSource.removeInterstitialListener()
    }
}
