/*
 * Fetches a watching.vn page and turns the JSON array after its "sources:" text into LinkPlay
 * entries, all with the given label. loadLinks runs the fetch on the io scheduler and delivers the
 * list to the callback on the Android main thread. The Retrofit api is built once and then reused.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url
import xyz.bralenix.animetv.model.LinkPlay

object WatchingVnSource {
    private lateinit var cachedApi: Api

    /**
     * Synchronized so that concurrent first callers share one instance.
     */
    @Synchronized
    fun api(): Api {
        if (!::cachedApi.isInitialized) {
            val client: OkHttpClient.Builder = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://watching.vn"))
            client.addInterceptor(UserAgentInterceptor("https://watching.vn"))
            val logging: HttpLoggingInterceptor = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            cachedApi = Retrofit.Builder()
                .baseUrl("https://watching.vn")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(Api::class.java)
        }
        return cachedApi
    }

    fun loadLinks(link: String, label: String, referer: String, callback: Callback) {
        Observable.create<List<LinkPlay>> { emitter -> fetchWatchingSources(link, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links: List<LinkPlay> -> deliverWatchingSources(callback, links) },
                { error: Throwable? -> logWatchingError(error) })
    }

    private fun fetchWatchingSources(
        link: String,
        label: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        val result: MutableList<LinkPlay> = ArrayList()
        try {
            // The greedy group runs from the first [ after "sources:" to the last ] on that line.
            // Each array element becomes one link's URL, in order.
            val match = matchGroup(api().fetchPage(link).execute().body()!!.string(), "sources:.+(\\[.+\\])", 1)
            val json = JSONArray(match)
            for (i in 0 until json.length()) {
                val file = json.getString(i)
                result.add(LinkPlay(file, label))
            }
        } catch (e: Exception) {
            // A fetch or parse failure is logged. The links gathered before it are still emitted,
            // so a bad page yields an empty or partial list.
            Logger.e(e)
        }
        emitter.onNext(result)
        emitter.onComplete()
    }

    /**
     * Runs on the main thread because of observeOn in loadLinks.
     */
    private fun deliverWatchingSources(callback: Callback?, links: List<LinkPlay>) {
        callback!!.onLinksLoaded(links)
    }

    private fun logWatchingError(error: Throwable?) {
        Logger.e(Exception(error))
    }

    interface Api {
        @GET
        fun fetchPage(@Url link: String?): Call<ResponseBody>
    }
}
