package unnamed

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages and player requests of the ANIMEVIETSUB site. */
object AnimeVietsubClient {
    interface Api {
        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/ajax/search")
        fun searchAnime(@Body form: RequestBody): Call<ResponseBody>

        @GET
        fun getAnimeDetail(@Url url: String): Call<ResponseBody>

        @GET
        fun getEpisodeList(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        // Both player steps post to the same endpoint: the episode's servers, then one server's links.
        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/ajax/player")
        fun getEpisodeLinks(@Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>

        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/ajax/player")
        fun getPlayLinks(@Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private val api: Api by lazy { createSiteApi(referer(), Api::class.java) }

    fun client(): Api = api

    /** The site's address, sent as referer with its media links. */
    fun referer(): String = AnimeSource.ANIMEVIETSUB.url
}
