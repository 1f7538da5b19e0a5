package unnamed

import java.net.URI

/**
 * Cookies and the user agent a source's web session got (AnimeLoader.initWebSession), kept per
 * host for this process so that the source's HTTP clients can send them back.
 */
object CookieStore {
    private val cookies = HashMap<String, String>()
    private val userAgents = HashMap<String, String>()

    private fun hostOf(url: String): String = try {
        URI(url).host ?: url
    } catch (e: Exception) {
        url
    }

    @Synchronized
    fun saveCookie(cookie: String, url: String) {
        cookies[hostOf(url)] = cookie
    }

    @Synchronized
    fun saveUserAgent(url: String, userAgent: String) {
        userAgents[hostOf(url)] = userAgent
    }

    @Synchronized
    fun getCookie(url: String): String = cookies[hostOf(url)] ?: ""

    @Synchronized
    fun getUserAgent(url: String): String = userAgents[hostOf(url)] ?: ""
}
