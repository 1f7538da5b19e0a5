package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Builders for the sources' OkHttp clients; all share one connection pool and the timeouts. */
object HttpClients {
    private val base: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun builder(): OkHttpClient.Builder = base.newBuilder()

    fun newBuilder(): OkHttpClient.Builder = builder()
}
