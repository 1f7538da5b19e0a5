/*
 * Scrapes an embed page for its JSON sources array and turns each entry into LinkPlay items. HLS
 * entries are expanded into one link per variant of their master playlist. getApi lazily builds
 * one shared Retrofit StreamApi that returns raw response bodies through the scalars converter.
 * fetchLinks runs the blocking calls inside an Observable on the io scheduler and hands the list
 * to the callback on the Android main thread. Failures are reported, and whatever links were
 * gathered before the failure are still delivered.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import xyz.bralenix.animetv.model.LinkPlay

object LinkLoader {

    interface StreamApi {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

        @GET
        fun fetchPlaylist(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    /**
     * Assigned on the first getApi call; reading it directly before then throws
     * UninitializedPropertyAccessException, so always go through getApi.
     */
    private lateinit var api: StreamApi

    /**
     * Synchronized so that concurrent first calls build only one client; every later call returns
     * the cached api.
     */
    @Synchronized
    fun getApi(): StreamApi {
        if (!::api.isInitialized) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://iframe.phimmoi.vip"))
            builder.addInterceptor(UserAgentInterceptor("https://iframe.phimmoi.vip"))
            val loggingInterceptor = HttpLoggingInterceptor()
            // Level NONE makes this interceptor log nothing, although it stays in the chain.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(loggingInterceptor)
            api = Retrofit.Builder()
                .baseUrl("https://iframe.phimmoi.vip")
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(builder.build())
                .build()
                .create(StreamApi::class.java)
        }
        return api
    }

    fun fetchLinks(link: String, label: String, referer: String, callback: Callback) {
        val links = Observable.create { emitter: ObservableEmitter<List<LinkPlay>> ->
            val list = ArrayList<LinkPlay>()
            try {
                val response = getApi().fetchPage(link)
                // Group 1 must capture a JSON array of objects; if it does not, JSONArray throws
                // and control goes to the catch below.
                val match = """sources.+(\[\{.+\}\])"""
                val pageContent = BodyExtractor.readText(response)
                val sources = RegexUtils.findGroup(pageContent, match, 1)
                val array = JSONArray(sources)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val type = obj.getString("type")
                    val file = obj.getString("file")
                    if (type == "hls") {
                        // every stream variant of the master playlist becomes its own link
                        val m3uPattern = """#EXT-X-STREAM-INF.+RESOLUTION=\d+x(\d+).*\n(.+)"""
                        // The playlist request sends the embed page link as its Referer header.
                        val matcher = Pattern.compile(m3uPattern).matcher(BodyExtractor.readText(getApi().fetchPlaylist(file, link)))
                        while (matcher.find()) {
                            val resolution = Integer.parseInt(matcher.group(1))
                            // Variant URIs are treated as relative and prefixed with the part of
                            // file matched by http.+/, which is the master playlist address up to
                            // its last slash.
                            val fixedUrl = RegexUtils.findMatch(file, "http.+\\/") + matcher.group(2)
                            // HLS variants record the embed page link as their referer.
                            list.add(LinkPlay(fixedUrl, label, resolution, referer = link))
                        }
                    } else {
                        // Non-HLS entries take their quality from the number parsed out of their
                        // label and carry no referer.
                        val quality = RegexUtils.parseNumber(obj.getString("label"))
                        list.add(LinkPlay(file, label, quality))
                    }
                }
                emitter.onNext(list)
            } catch (e: Exception) {
                Logger.report(e)
                emitter.onNext(list)
            }
            emitter.onComplete()
        }
        // Network and parsing run on the io scheduler; callback.onLinksLoaded runs on the Android
        // main thread, and stream errors are only reported.
        links.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ lst: List<LinkPlay> -> callback.onLinksLoaded(lst) }, { e: Throwable -> Logger.report(Exception(e)) })
    }
}
