package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Makes requests look as if they came from the source's own pages: a Referer (and, with
 * addOrigin, an Origin) of baseUrl, the cookies the source's web session got (with addCookie),
 * and the given user agent. Headers the request already has are kept.
 */
class BaseUrlInterceptor(
    private val baseUrl: String,
    private val addOrigin: Boolean = true,
    private val addCookie: Boolean = true,
    private val userAgent: String = ""
) : Interceptor {
    constructor(baseUrl: String, userAgent: String) : this(baseUrl, true, true, userAgent)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val origin = baseUrl.trimEnd('/')
        if (request.header("Referer") == null) builder.header("Referer", "$origin/")
        if (addOrigin && request.header("Origin") == null) builder.header("Origin", origin)
        if (addCookie && request.header("Cookie") == null) {
            val cookie = CookieStore.getCookie(baseUrl)
            if (cookie.isNotEmpty()) builder.header("Cookie", cookie)
        }
        if (userAgent.isNotEmpty() && request.header("User-Agent") == null) {
            builder.header("User-Agent", userAgent)
        }
        return chain.proceed(builder.build())
    }
}
