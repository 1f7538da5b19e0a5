/*
 * Retrofit calls for the ANI4U site, each returning the raw response body; the shared instance is
 * built once, on first use, by createSiteApi with the site's base URL.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages of the ANI4U site. */
interface Ani4uApi {
    @GET
    fun pageCall(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    @GET
    fun detail(@Url url: String): Call<ResponseBody>

    @GET("/")
    fun search(@Query("s") keyword: String): Call<ResponseBody>

    companion object {
        val instance: Ani4uApi by lazy { createSiteApi(AnimeSource.ANI4U.url, Ani4uApi::class.java) }
    }
}
