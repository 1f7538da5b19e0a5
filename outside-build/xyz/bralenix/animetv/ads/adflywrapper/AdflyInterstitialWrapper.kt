/*
 * Delegates lifecycle calls from InvalidAdFormatWrapper to the object returned by j8.c for the
 * given ad unit id, and relays that object's k8 callbacks to the rewarded listener. The object is
 * created on first use, and the forwarder is attached at that moment.
 */
package xyz.bralenix.animetv.ads.adflywrapper

import android.content.Context

import unnamed.InvalidAdFormatWrapper
import unnamed.InvalidAdFormatWrapper.OnRewardedAdEventListener
import unnamed.Logger
import unnamed.j8
import unnamed.k8
import unnamed.m5
import unnamed.p5

class AdflyInterstitialWrapper(
    context: Context,
    rewardedListener: OnRewardedAdEventListener,
    adUnitId: String
) : InvalidAdFormatWrapper(context, rewardedListener) {

    /**
     * Built once on first access from any override, so the forwarder is attached before destroy,
     * isReady or show reach the object.
     */
    val ad: j8 by lazy {
        j8.c(adUnitId).apply {
            this.a(AdEventForwarder(rewardedListener))
        }
    }

    override fun destroy() {
        ad.destroy()
    }

    override fun isReady(): Boolean {
        return ad.isReady()
    }

    override fun load() {
        // Only makes sure the lazily created ad exists
        ad
    }

    override fun show() {
        ad.show()
    }

    private class AdEventForwarder(private val listener: OnRewardedAdEventListener) : k8 {
        override fun onAdClick(ad: p5?) {
            listener.onAdClicked()
        }

        override fun onAdClosed(ad: p5?) {
            listener.onAdClosed()
        }

        override fun onAdLoadFailure(ad: p5?, error: m5?) {
            // When error is null, the log line ends in "null".
            Logger.log("AdflyInterstitialWrapper", "onAdLoadFailure ${error?.a()}")
            listener.onAdLoadFailed()
        }

        override fun onAdLoadSuccess(ad: p5?) {
            Logger.log("AdflyInterstitialWrapper", "onAdLoadSuccess")
            listener.onAdLoaded()
        }

        override fun onAdShowError(ad: p5?, error: m5?) {

        }

        override fun onAdShowed(ad: p5?) {
            listener.onAdShowed()
        }
    }
}
