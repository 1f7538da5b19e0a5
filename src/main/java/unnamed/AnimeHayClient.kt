/*
 * Lazily builds one Retrofit service for the AnimeHay site, caches it and returns it to every
 * caller of instance or getApi. Requests pass through a base-URL interceptor, a user-agent
 * interceptor and a logging interceptor set to NONE. Bodies come back as raw ResponseBody values,
 * and fetchPageObservable goes through the RxJava2 adapter.
 */
package unnamed

import okhttp3.logging.HttpLoggingInterceptor
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

object AnimeHayClient {
    val baseUrl = AnimeSource.ANIMEHAY.url

    private var apiInstance: AnimeHayApi? = null
    val instance: AnimeHayApi get() = getApi()

    /**
     * The lock makes concurrent first calls build the client only once, because the null check and
     * the assignment happen under the same monitor.
     */
    @Synchronized
    fun getApi(): AnimeHayApi  {
        if (apiInstance == null) {
            val okhttpBuilder = HttpClients.builder()
            okhttpBuilder.addInterceptor(BaseUrlInterceptor(baseUrl, false))
            okhttpBuilder.addInterceptor(UserAgentInterceptor(baseUrl))
            okhttpBuilder.addInterceptor(HttpLoggingInterceptor().apply {
                // At NONE the interceptor logs nothing, but it stays in the chain.
                level = HttpLoggingInterceptor.Level.NONE
            })
            apiInstance = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okhttpBuilder.build())
                .build()
                .create(AnimeHayApi::class.java)
        }
        // Cannot be null here, because the branch above assigns it under the same lock.
        return apiInstance!!
    }


    interface AnimeHayApi {
        /**
         * The keyword is substituted into the path, and Referer defaults to the site base URL when
         * Kotlin callers omit it.
         */
        @GET("/tim-kiem/{keyword}.html")
        fun search(
            @Path("keyword")
            keyword: String,
            @Header("Referer")
            referer: String = baseUrl
        ): Call<ResponseBody>


        @GET
        fun fetchPage(
            @Url()
            url: String,
            @Header("Referer")
            referer: String
        ): Call<ResponseBody>

        @GET
        fun fetchPageUrl(@Url() url: String): Call<ResponseBody>

        @GET
        fun fetchPageObservable(
            @Url() url: String,
            @Header("Referer")
            referer: String
        ): Observable<ResponseBody>
    }
}
