package unnamed

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import xyz.bralenix.animetv.model.LinkPlay

object WatchingVnSource {
    private lateinit var api: Api

    /**
     * Synchronized so concurrent first calls build only one client and one Api.
     */
    @Synchronized
    fun api(): Api {
        if (!::api.isInitialized) {
            val client: OkHttpClient.Builder = OkHttpClient.Builder()
            client.a(BaseUrlInterceptor("https://watching.vn"))
            client.a(UserAgentInterceptor("https://watching.vn"))
            val logging: HttpLoggingInterceptor = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.a(logging)
            api = Retrofit.Builder()
                .baseUrl("https://watching.vn")
                .a(ConverterFactories.create())
                .g(client.build())
                .build()
                .create(Api::class.java)
        }
        return api
    }

    fun loadLinks(link: String, label: String, referer: String, callback: Callback) {
        Observable.create<List<LinkPlay>> { lg -> fetchWatchingSources(link, label, lg) }
            .o(Schedulers.c())
            .f(AndroidSchedulers.mainThread())
            .l(
                { strings: List<LinkPlay> -> deliverWatchingSources(callback, strings) },
                { obj: Throwable? -> logWatchingError(obj) })
    }

    private fun fetchWatchingSources(
        link: String,
        label: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        val result: MutableList<LinkPlay> = ArrayList()
        // Any failure is logged and the list built so far, often empty, is still emitted, so the
        // callback runs instead of the error handler.
        try {
            var body: String? = api().fetchPage(link).execute().body()!!.string()
            // Group 1 must parse as a JSON array; each entry becomes one LinkPlay with the same
            // label.
            val match = matchGroup(body!!, "sources:.+(\\[.+\\])", 1)
            val json = JSONArray(match)
            for (i in 0 until json.length()) {
                val file = json.getString(i)
                result.add(LinkPlay(file, label))
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        emitter.onNext(result)
        emitter.onComplete()
    }

    private fun deliverWatchingSources(callback: Callback?, strings: List<LinkPlay?>?) {
        callback!!.onResult(strings)
    }

    private fun logWatchingError(obj: Throwable?) {
        Logger.e(Exception(obj))
    }

    interface Api {
        @GET
        fun fetchPage(@Url link: String?): Call<ResponseBody>
    }
}
