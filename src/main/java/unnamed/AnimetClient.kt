/*
 * Keeps one Retrofit client for the ANIMET host, created on the first getApi() call of the single
 * instance held by the companion. Search puts the keyword into the path with encoded = true, so
 * Retrofit does not escape it and callers must pass it ready for a URL. The three player calls
 * send the same movie, episode and server form fields with the page's csrf token and referer, and
 * differ only in their endpoint.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages and player requests of the ANIMET site. */
class AnimetClient private constructor() {
    interface Api {
        @GET("/tim-kiem/{keyword}.html")
        fun search(@Path("keyword", encoded = true) keyword: String, @Header("User-Agent") userAgent: String): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        // A server's player, picked by its data-index: a number, "gp-0", or a name.
        @FormUrlEncoded
        @POST("/ajax/player")
        fun loadServerByIndex(@Field("movie_id") movieId: String, @Field("episode_id") episodeId: String, @Field("server") server: String,
                              @Header("X-CSRF-TOKEN") token: String, @Header("Referer") referer: String): Call<ResponseBody>

        @FormUrlEncoded
        @POST("/ajax/player/gp")
        fun loadGpServer(@Field("movie_id") movieId: String, @Field("episode_id") episodeId: String, @Field("server") server: String,
                         @Header("X-CSRF-TOKEN") token: String, @Header("Referer") referer: String): Call<ResponseBody>

        @FormUrlEncoded
        @POST("/ajax/player/named")
        fun loadNamedServer(@Field("movie_id") movieId: String, @Field("episode_id") episodeId: String, @Field("server") server: String,
                            @Header("X-CSRF-TOKEN") token: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    /** The browser user agent the site's search expects. */
    val UA: String = UserAgentProvider.getDefault()

    private val service: Api by lazy { createSiteApi(AnimeSource.ANIMET.url, Api::class.java) }

    fun getApi(): Api = service

    companion object {
        /**
         * Created on first access and then shared, so the user agent is read only once.
         */
        val instance by lazy { AnimetClient() }
    }
}
