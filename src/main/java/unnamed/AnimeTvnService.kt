/*
 * Builds one lazily created Retrofit client for the AnimeTVN site and declares its endpoints: raw
 * page fetches, AJAX POSTs for extra links and search, and an RxJava page fetch. Each AJAX call
 * sends X-Requested-With plus a CSRF token, Referer and Origin, with Origin and most Referers
 * defaulting to the site base URL. Callers get the Api from getApi, which creates it once under a
 * lock.
 */
package unnamed

import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

object AnimeTvnService {
  interface Api {
    @GET
    fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /**
     * Unlike getExtraLinks, this call sends id and link as form fields and has no default Referer.
     */
    @Headers("X-Requested-With: XMLHttpRequest")
    @FormUrlEncoded
    @POST("/ajax/getExtraLink")
    fun getExtraLink(
      @Field("id") epid: String,
      @Field("link") linkEncode: String,
      @Header("X-CSRF-TOKEN") token: String,
      @Header("Referer") referer: String,
      @Header("Origin") origin: String = baseUrl): Call<ResponseBody>

    @Headers("X-Requested-With: XMLHttpRequest")
    @FormUrlEncoded
    @POST("/ajax/getExtraLinks")
    fun getExtraLinks(
      @Field("epid") epid: String,
      @Header("X-CSRF-TOKEN") token: String,
      @Header("Referer") referer: String = baseUrl,
      @Header("Origin") origin: String = baseUrl): Call<ResponseBody>

    /**
     * This call is not form-encoded. The RequestBody is written by the registered converter
     * factories.
     */
    @Headers("X-Requested-With: XMLHttpRequest")
    @POST("/ajax/search")
    fun search(
      @Body key: RequestBody,
      @Header("X-CSRF-TOKEN") token: String,
      @Header("Referer") referer: String = baseUrl,
      @Header("Origin") origin: String = baseUrl): Call<ResponseBody>

    /**
     * Returning an Observable works because getApi registers RxJava2CallAdapterFactory.
     */
    @GET
    fun fetchPageObservable(@Url url: String, @Header("Referer") referer: String): Observable<ResponseBody>

    @GET
    fun fetchUrl(@Url url: String): Call<ResponseBody>
  }

  /**
   * Cached Api; only read or written inside the synchronized getApi.
   */
  private var api: Api? = null
  val baseUrl = AnimeSource.ANIMETVN.url

  @Synchronized
  fun getApi(): Api {
    if (api == null) {
      val clientBuilder = OkHttpClient.Builder()
      // Interceptors run in the order added; the logging one comes last and at Level.NONE records
      // nothing.
      clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
      clientBuilder.addInterceptor(UserAgentInterceptor(baseUrl))
      clientBuilder.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
      // Calls here return ResponseBody, which Retrofit hands back raw; Gson only comes into play
      // for other body types.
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
