package unnamed

import okhttp3.OkHttpClient
import okhttp3.Request

/** A plain client for one-off GET requests that need the page text only. */
object Http {
    val client = Client(HttpClients.builder().build())

    class Client(private val okHttpClient: OkHttpClient) {
        // Throws on a failed request or a response other than 2xx.
        fun get(url: String): String {
            val request = Request.Builder().url(url).build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} $url")
                return response.body!!.string()
            }
        }
    }
}
