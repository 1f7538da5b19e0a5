/*
 * Declares the ANIVN requests and builds their client once, on first access to api, through
 * createSiteApi. Search posts a prebuilt form to the WordPress ajax handler. fetchSources asks the
 * theme's player script for one episode's sources, given its slug, server, post id and nonce.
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
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages, search and player sources of the ANIVN site. */
object AnivnProvider {
    interface Api {
        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/wp-admin/admin-ajax.php")
        fun search(@Body form: RequestBody): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        /**
         * Sent as an ajax GET, with the caller's page as referer.
         */
        @Headers("X-Requested-With: XMLHttpRequest")
        @GET("/wp-content/themes/halimmovies/player.php")
        fun fetchSources(@Query("episode_slug") episodeSlug: String, @Query("server_id") server: String, @Query("post_id") postId: String,
                         @Query("nonce") nonce: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    val api: Api by lazy { createSiteApi(AnimeSource.ANIVN.url, Api::class.java) }
}
