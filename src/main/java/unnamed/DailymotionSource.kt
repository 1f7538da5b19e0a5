/*
 * Turns a Dailymotion video link into playable stream links with three requests. It fetches the
 * page, then its metadata JSON, then an HLS master playlist whose variants become LinkPlay
 * entries. loadLinks runs this work on the io scheduler and hands the list to the callback on the
 * Android main thread.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url
import retrofit2.http.Header
import xyz.bralenix.animetv.model.LinkPlay

object DailymotionSource {
    private lateinit var cachedApi: DailymotionApi

    /**
     * Synchronized so that concurrent first calls build only one Retrofit instance. Later calls
     * return the cached one.
     */
    @Synchronized
    fun api(): DailymotionApi {
        if (!::cachedApi.isInitialized) {
            val client: OkHttpClient.Builder = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://www.dailymotion.com", true, false))
            client.addInterceptor(UserAgentInterceptor("https://www.dailymotion.com"))
            val logging: HttpLoggingInterceptor = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            cachedApi = Retrofit.Builder()
                .baseUrl("https://www.dailymotion.com")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(DailymotionApi::class.java)
        }
        return cachedApi
    }

    fun loadLinks(link: String, label: String, referer: String, callback: Callback) {
        Observable.create<List<LinkPlay>> { emitter -> fetchDailymotionSources(link, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links: List<LinkPlay> -> deliverDailymotionSources(callback, links) },
                { error: Throwable? -> logDailymotionError(error) }
            )
    }

    private fun fetchDailymotionSources(
        link: String,
        label: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        val result: MutableList<LinkPlay> = ArrayList()
        try {
            val body = api().fetchPage(link).execute().body()!!.string()
            // The greedy group runs from the first brace after the __PLAYER_CONFIG__ marker to the
            // last closing brace on that line, because the dot does not cross newlines.
            val config = matchGroup(body, "__PLAYER_CONFIG__[^\\{]+(\\{.+\\})", 1)
            val data = JSONObject(config)
            val context = data.getJSONObject("context")
            val v1st = context.getString("v1st")
            val trafficSegment = context.getString("traffic_segment")
            val dmvk = context.getString("dmvk")
            // Takes the text after /video/ up to any query string. For example,
            // …/video/x7abc?start=1 gives x7abc.
            val videoId = matchGroup(link, "\\/video\\/([^\\?]+)", 1)
            var metadataUrl = context.getString("metadata_template_url")
            metadataUrl = metadataUrl.replace(":videoId", videoId)
            metadataUrl = metadataUrl.replace(":embedder", "")
            metadataUrl = metadataUrl.replace(":referer", "")
            metadataUrl = "$metadataUrl&is_native_app=0"
            metadataUrl = "$metadataUrl&dmV1st=$v1st"
            // The three context values go back as a Cookie header, and the original link is sent
            // as the Referer.
            val cookie = "v1st=$v1st; dmvk=$dmvk; ts=$trafficSegment"
            val jsonString = bodyString(api().fetchPageWithHeaders(metadataUrl, cookie, link))
            val metaObj = JSONObject(jsonString)
            val qualities = metaObj.getJSONObject("qualities")
            val autoQualities = qualities.getJSONArray("auto")
            // Only the first entry of qualities.auto is used. Its url points to the master
            // playlist.
            val qualityObj = autoQualities.getJSONObject(0)
            val qualityUrl = qualityObj.getString("url")
            val manifest = api().fetchPage(qualityUrl).execute().body()!!.string()
            // Pairs each stream-info line's NAME with the next line, which is the variant URL.
            // Only qualities above 300 are kept, so NAME="380" is added and NAME="240" is dropped.
            val qualityMatcher = Pattern.compile("#EXT-X-STREAM-INF.+NAME=\"(\\d+)\".+\\n(.+)").matcher(manifest)
            while (qualityMatcher.find()) {
                val quality = qualityMatcher.group(1)!!.toInt()
                val variantUrl = qualityMatcher.group(2)
                if (quality > 300) {
                    result.add(LinkPlay(variantUrl, label, quality))
                }
            }
        } catch (e: Exception) {
            // A failure at any step is logged. The links found before it are still emitted, so the
            // callback gets a partial or empty list instead of an error.
            Logger.e(e)
        }
        emitter.onNext(result)
        emitter.onComplete()
    }

    private fun deliverDailymotionSources(callback: Callback?, links: List<LinkPlay>) {
        callback!!.onLinksLoaded(links)
    }

    private fun logDailymotionError(error: Throwable?) {
        Logger.e(Exception(error))
    }

    interface DailymotionApi {
        @GET
        fun fetchPageWithHeaders(
            @Url link: String?,
            @Header("Cookie") cookie: String?,
            @Header("Referer") referer: String?
        ): Call<ResponseBody>

        @GET
        fun fetchPage(@Url link: String?): Call<ResponseBody>
    }
}
