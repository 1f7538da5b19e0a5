/*
 * Builds a Retrofit API for the HAYGHE site from its base url on first use, and exposes its page,
 * player and search calls.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages and player requests of the HAYGHE site. */
object HaygheClient {
    interface Api {
        @GET
        fun get(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        /**
         * Posts the given fields as a form to /ajax/player, marked as an XMLHttpRequest.
         */
        @Headers("X-Requested-With: XMLHttpRequest")
        @FormUrlEncoded
        @POST("/ajax/player")
        fun getPlayer(@FieldMap params: Map<String, String>, @Header("Origin") origin: String, @Header("Referer") referer: String): Call<ResponseBody>

        /**
         * The keyword is put into the path without encoding, so callers must encode it themselves.
         */
        @GET("/tim-kiem/{keyword}/")
        fun search(@Path("keyword", encoded = true) keyword: String, @Header("Origin") origin: String): Call<ResponseBody>
    }

    private val service: Api by lazy { createSiteApi(getBaseUrl(), Api::class.java) }

    fun getApi(): Api = service

    fun getBaseUrl(): String = AnimeSource.HAYGHE.url
}
