/*
 * A single Retrofit service that fetches whole pages by absolute URL as RxJava Observables. It
 * uses the shared client's timeouts and the ANIMEHAY origin as its base.
 */
package unnamed

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import xyz.bralenix.animetv.model.AnimeSource

/** Fetches whole pages for the list screens. */
class Networking private constructor() {

    interface Api {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): Observable<ResponseBody>
    }

    private val service: Api by lazy {
        // The base URL only has to be valid, since each getPage call passes a full @Url that takes
        // its place.
        Retrofit.Builder()
            .baseUrl(AnimeSource.ANIMEHAY.getBaseUrl() + "/")
            .client(HttpClients.builder().build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api::class.java)
    }

    fun getApi(): Api = service

    companion object {
        val instance: Networking by lazy { Networking() }
    }
}
