package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Fetches VUIGHE's HTML pages (an anime's page, the genre list of the home page). */
object VsubClient {
    interface Service {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>
    }

    private var service: Service? = null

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
                .client(client)
                .build()
                .create(Service::class.java)
        }
        return service!!
    }
}
