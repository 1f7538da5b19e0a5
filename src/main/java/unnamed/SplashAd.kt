package unnamed

import android.content.Context

typealias AdListener = BaseAd.Listener

/**
 * The full-screen ad shown on the splash screen; its unit is the config's splash placements.
 */
class SplashAd(context: Context) : FullScreenAd(context) {
    fun setAdUnitId(config: String) {
        setConfig(config)
    }
}
