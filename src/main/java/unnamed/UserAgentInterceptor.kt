package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the user agent that the source's web session used (see CookieStore), or the default one,
 * unless the request names its own.
 */
class UserAgentInterceptor(private val baseUrl: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("User-Agent") != null) return chain.proceed(request)
        val userAgent = CookieStore.getUserAgent(baseUrl).ifEmpty { UserAgentProvider.getDefault() }
        return chain.proceed(request.newBuilder().header("User-Agent", userAgent).build())
    }
}
