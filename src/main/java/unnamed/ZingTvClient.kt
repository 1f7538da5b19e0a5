/*
 * Exposes one lazily created Retrofit service for ZINGTV, built from the source's URL the first
 * time api is read.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Pages of the ZINGTV site. */
object ZingTvClient {
    interface Api {
        /**
         * Builds "/tim-kiem?q=keyword" against the base URL.
         */
        @GET("/tim-kiem")
        fun search(@Query("q") keyword: String): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

        /**
         * The fetchPage overload that also sends a Referer header.
         */
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    val baseUrl: String get() = AnimeSource.ZINGTV.url

    val api: Api by lazy { createSiteApi(baseUrl, Api::class.java) }
}
