/*
 * Sets up a lazily created Retrofit client for MyAnimeList with endpoints for fetching any page,
 * the anime listing page, a JSON prefix search, and an RxJava page fetch. getApi builds it once
 * under a lock, and every call except fetchPageObservable defaults its Referer to the site base
 * URL.
 */
package unnamed

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

object MyAnimeListService {
  interface Api {
    @GET
    fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

    @GET("/anime.php")
    fun cats(@Header("Referer") referer: String = baseUrl): Call<ResponseBody>

    @Headers("X-Requested-With: XMLHttpRequest")
    @GET("/search/prefix.json?type=anime&v=1")
    fun search(@Query("keyword") keyword: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

    @GET
    fun fetchPageObservable(@Url url: String, @Header("Referer") referer: String): Observable<ResponseBody>
  }

  /**
   * Cached Api; only touched inside the synchronized getApi.
   */
  private var api: Api? = null
  val baseUrl = AnimeSource.MYANIMELIST.url

  @Synchronized
  fun getApi(): Api {
    if (api == null) {
      val clientBuilder = OkHttpClient.Builder()
      clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl, false))
      clientBuilder.addInterceptor(UserAgentInterceptor(baseUrl))
      clientBuilder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
      api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(clientBuilder.build())
        .build()
        .create(Api::class.java)
    }
    return api!!
  }
}
