/*
 * Lazily builds and caches one Retrofit interface for a catalogue API whose base URL comes from
 * AnimeSource. Every request first passes through an interceptor that replaces the user-agent
 * header, then through a logging interceptor set to log nothing. OrgJsonConverterFactory is
 * registered before Gson, and Retrofit tries converter factories in the order they were added.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import xyz.bralenix.animetv.model.AnimeSource

object AnimeChillClient {

    interface AnimeChillApi {

        @GET("/api/season/by/serie/{movieId}/YOUR_API_KEY/YOUR_APP_ID/")
        fun getSeasons(@Path("movieId") id: String): Call<JSONArray>

        @GET("/api/search/{keyword}/YOUR_API_KEY/YOUR_APP_ID/")
        fun search(@Path("keyword") keyword: String): Call<JSONObject>
    }

    lateinit var cachedApi: AnimeChillApi

    /**
     * Rebuilds the request with a fixed user-agent, keeping the method and body. If that throws,
     * the error is logged and the unchanged request is sent instead of failing the call.
     */
    private fun interceptUserAgent(chain: Interceptor.Chain): Response {
        return try {
            val req = chain.request()
            val newReq = req.newBuilder()
                .header("user-agent", "okhttp/3.12.5")
                .method(req.method, req.body)
                .build()
            chain.proceed(newReq)
        } catch (e: Exception) {
            Logger.log(e)
            chain.proceed(chain.request())
        }
    }

    @Synchronized
    fun getApi(): AnimeChillApi {
        // @Synchronized keeps the check and the build to one thread at a time. cachedApi is public
        // and lateinit, so reading it directly before the first getApi call throws.
        if (!::cachedApi.isInitialized) {
            val client = OkHttpClient.Builder()
                .addInterceptor { interceptUserAgent(it) }
                .addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                }).build()
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(OrgJsonConverterFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
            cachedApi = retrofit.create(AnimeChillApi::class.java)
        }
        return cachedApi
    }

    @JvmField
    val BASE_URL = AnimeSource.ANIMECHILL.url
}
