/*
 * Retrofit calls for the MOTANIME site that return raw bodies: any page by absolute URL with a
 * referer, the search page, and the player form posted as an XMLHttpRequest.
 */
package unnamed

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages and player requests of the MOTANIME site. */
interface MotanimeClient {
    @GET
    fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /**
     * With encoded = true the keyword goes into the path as given, so the caller must escape it.
     */
    @GET("/tim-kiem/{keyword}/")
    fun search(@Path("keyword", encoded = true) keyword: String): Call<ResponseBody>

    @Headers("X-Requested-With: XMLHttpRequest")
    @POST("/ajax/player")
    fun loadPlayer(@Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>

    companion object {
        val baseUrl: String get() = AnimeSource.MOTANIME.url
        val instance: MotanimeClient by lazy { createSiteApi(baseUrl, MotanimeClient::class.java) }
    }
}
