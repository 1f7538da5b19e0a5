/*
 * Interceptor that opens an exchange for the call and passes the request on through a copy of the
 * chain that carries it.
 */
package unnamed

import java.io.IOException

object RequestInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Works only with a RealInterceptorChain; any other chain makes this cast throw.
        val realChain = chain as RealInterceptorChain
    return realChain.copy(
      exchange = realChain.call.initExchange(realChain)
    ).proceed(realChain.request)
    }
}
