/*
 * Holds one lazily built Retrofit service for stream hosts, rooted at the ANIMET source's URL and
 * reached through the shared instance's getApi.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** The stream hosts ANIMET's players use: player pages and HLS playlists. */
class StreamClient private constructor() {
    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @GET
        fun fetchPlaylist(@Url url: String): Call<ResponseBody>
    }

    private val service: Api by lazy { createSiteApi(AnimeSource.ANIMET.url, Api::class.java) }

    fun getApi(): Api = service

    companion object {
        val instance by lazy { StreamClient() }
    }
}
