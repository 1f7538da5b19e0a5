/*
 * Wraps one lazily built Retrofit client for the ANIMEZ host: fetch takes any absolute address
 * with a referer, while search must carry the session cookie that cookie() reads from CookieStore.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages of the ANIMEZ site. */
object AnimeZApi {
    interface Api {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @GET("/search")
        fun search(@Query("keyword") keyword: String, @Header("Cookie") cookie: String): Call<ResponseBody>
    }

    private val api: Api by lazy { createSiteApi(AnimeSource.ANIMEZ.url, Api::class.java) }

    fun api(): Api = api

    /** The cookies the site's web session got. */
    fun cookie(): String = CookieStore.getCookie(AnimeSource.ANIMEZ.url)
}
