package unnamed

import android.content.Context

/**
 * The app's one interstitial (a stand-in that shows no real ad, see AdProvider).
 */
class InterstitialAds private constructor() : AdProvider() {
    companion object {
        private var instance: InterstitialAds? = null

        fun getInstance(context: Context): InterstitialAds =
            instance ?: InterstitialAds().also {
                instance = it
                it.load()
            }
    }
}
