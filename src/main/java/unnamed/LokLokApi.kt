/*
 * Retrofit declarations for the LOKLOK site: search posts a JSON payload, while detail and media
 * fetches pass their ids as query parameters. Each call returns a JSONObject through the site's
 * converter.
 */
package unnamed

import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import xyz.bralenix.animetv.model.AnimeSource

/** The LOKLOK JSON api; every request names the caller's session in a deviceid header. */
interface LokLokApi {
    @POST("/cms/app/search/v1/search")
    fun search(@Body payload: JSONObject, @Header("deviceid") sessionId: String): Call<JSONObject>

    @GET("/cms/app/movieDrama/get")
    fun getDetail(@Query("id") id: String, @Header("deviceid") sessionId: String): Call<JSONObject>

    @GET("/cms/app/media/previewInfo")
    fun getMedia(@Query("contentId") id: String, @Query("episodeId") episodeId: String, @Query("definition") definition: String,
                 @Header("deviceid") sessionId: String): Call<JSONObject>

    object Factory {
        // Built once on first use with the site's interceptors, so every create() returns the same
        // instance.
        private val api: LokLokApi by lazy { createSiteApi(AnimeSource.LOKLOK.url, LokLokApi::class.java) }

        fun create(): LokLokApi = api
    }
}
