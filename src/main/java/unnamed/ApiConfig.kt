/*
 * Builds the VUIGHE Retrofit service on the first service() call, and @Synchronized keeps
 * concurrent first calls from building two. Its client sends every request through
 * BaseUrlInterceptor and a user-agent interceptor for the source's address. JSON endpoints return
 * raw Gson trees for callers to read, while playlist and fetchPage return a plain body.
 */
package unnamed

import com.google.gson.JsonElement
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/**
 * VUIGHE's JSON API (films, episodes, their sources, search, genres) on the source's host, plus the
 * HLS playlists its sources point at.
 */
object ApiConfig {
    interface Service {
        @GET("/api/v2/films/{filmId}/episodes/{episodeId}/sources")
        fun sources(
            @Path("filmId") filmId: String,
            @Path("episodeId") episodeId: String,
            @Header("Referer") referer: String
        ): Call<JsonElement>

        @GET("/api/v2/films/{filmId}/episodes")
        fun episodes(@Path("filmId") filmId: String, @Header("Referer") referer: String): Call<JsonElement>

        @GET("/api/v2/search")
        fun search(@Query("q") keyword: String): Call<JsonElement>

        @GET("/api/v2/films")
        fun latest(@Query("limit") limit: Int, @Query("offset") offset: Int): Call<JsonElement>

        @GET("/api/v2/genres/{genre}/films")
        fun byCategory(
            @Query("limit") limit: Int,
            @Query("offset") offset: Int,
            @Path("genre") genre: String
        ): Call<JsonElement>

        @GET
        fun playlist(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>
    }

    private var service: Service? = null

    /**
     * Read on each call, but the Retrofit base URL is fixed at the first service() call.
     */
    fun baseUrl(): String = AnimeSource.VUIGHE.url

    @Synchronized
    fun service(): Service {
        if (service == null) {
            val client = HttpClients.builder()
                .addInterceptor(BaseUrlInterceptor(baseUrl(), false))
                .addInterceptor(UserAgentInterceptor(baseUrl()))
                .build()
            service = Retrofit.Builder()
                .baseUrl(baseUrl() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(Service::class.java)
        }
        return service!!
    }
}
