/*
 * Lazily builds and caches one Retrofit interface for a site that is reached through plain page
 * fetches and through posts to a single AJAX endpoint. Referer and Origin headers default to the
 * base URL. The client comes from HttpClients.newBuilder() and adds BaseUrlInterceptor and
 * UserAgentInterceptor, both given the base URL, plus a logging interceptor set to log nothing.
 * Every method returns a raw ResponseBody for the caller to parse.
 */
package unnamed

import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

object AnimeVsubClient {

    interface AnimeVsubApi {

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        /**
         * Referer defaults to the base URL with a trailing slash, and Origin defaults to the base
         * URL without one.
         */
        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/wp-admin/admin-ajax.php")
        fun searchPost(@Body form: RequestBody, @Header("Referer") referer: String = "$baseUrl/", @Header("Origin") origin: String = baseUrl): Call<ResponseBody>

        /**
         * postAjaxRequest and postAjaxSecond map to the same endpoint with the same fixed header.
         * The caller must supply Referer.
         */
        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/wp-admin/admin-ajax.php")
        fun postAjaxRequest(@Body rawBody: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>

        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/wp-admin/admin-ajax.php")
        fun postAjaxSecond(@Body rawBody: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }

    lateinit var cachedApi: AnimeVsubApi

    /**
     * Reads BASE_URL on every access, and the interface's default header values use it.
     */
    val baseUrl: String get() = BASE_URL

    @Synchronized
    fun getApi(): AnimeVsubApi {
        if (!::cachedApi.isInitialized) {
            // This local shadows the baseUrl property, and both hold BASE_URL.
            val baseUrl = BASE_URL
            @Suppress("NAME_SHADOWING") val client = HttpClients.newBuilder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl, false))
                    .addInterceptor(UserAgentInterceptor(baseUrl))
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    }).build()
            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
            cachedApi = retrofit.create(AnimeVsubApi::class.java)
        }
        return cachedApi
    }

    @JvmField
    val BASE_URL = AnimeSource.ANIVSUB.url
}
