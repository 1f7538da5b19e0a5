package unnamed

import android.webkit.CookieManager

/** Cookies the app's web views hold for a site. */
object CookieUtils {
    fun getCookie(url: String): String = CookieManager.getInstance().getCookie(url) ?: ""
}
