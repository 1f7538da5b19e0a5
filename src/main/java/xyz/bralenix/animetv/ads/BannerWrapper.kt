package xyz.bralenix.animetv.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Stand-in for an ad network's banner view: it keeps its unit id and size and shows no ad.
 */
class BannerWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    enum class BannerSize { SMALL }

    private var unitId = ""
    private var bannerSize = BannerSize.SMALL

    fun setAdUnitId(id: String) {
        unitId = id
    }

    fun setSize(size: BannerSize) {
        bannerSize = size
    }

    fun loadAd() {
    }

    fun destroy() {
        removeAllViews()
    }
}
