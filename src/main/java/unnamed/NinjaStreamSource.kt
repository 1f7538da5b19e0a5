/*
 * Resolves a watch page on a fixed streaming host into one link per variant of its HLS master
 * playlist and delivers them to a Callback on the main thread. fetchPlaylistLinks takes the id
 * from the /watch/ path and posts it as JSON to the video API. It then reads result.playlist from
 * the reply, downloads that playlist and turns each stream entry into a LinkPlay. A failure is
 * logged and the links gathered so far are still emitted, so the callback may get an empty or
 * partial list.
 */
package unnamed

import android.annotation.SuppressLint
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url
import xyz.bralenix.animetv.model.LinkPlay

object NinjaStreamSource {

    interface NinjaStreamApi {

        /**
         * The content-type header is fixed here. Origin defaults to the host, and Referer must be
         * supplied.
         */
        @Headers("x-requested-with: XMLHttpRequest", "content-type: application/json;charset=UTF-8")
        @POST("/api/video/get")
        fun getVideo(@Body body: RequestBody, @Header("Referer") referer: String, @Header("Origin") origin: String = "https://ninjastream.to"): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    lateinit var cachedApi: NinjaStreamApi

    @Synchronized
    fun getApi(): NinjaStreamApi {
        if (!::cachedApi.isInitialized) {
            val baseUrl = "https://ninjastream.to"
            @Suppress("NAME_SHADOWING") val client = OkHttpClient.Builder()
                    .addInterceptor(BaseUrlInterceptor(baseUrl))
                    .addInterceptor(UserAgentInterceptor(baseUrl))
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    }).build()
            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
            cachedApi = retrofit.create(NinjaStreamApi::class.java)
        }
        return cachedApi
    }

    /**
     * CheckResult is suppressed because the returned Disposable is discarded.
     */
    @SuppressLint("CheckResult")
    fun fetchLinks(link: String, label: String, referer: String, callback: Callback) {
        Observable.create<List<LinkPlay>> { fetchPlaylistLinks(link, label, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ links ->
                    deliverLinks(callback, links)
                }, { err ->
                    logError(err)
                })
    }

    private fun deliverLinks(callback: Callback, links: List<LinkPlay>) {
        callback.onLinksLoaded(links)
    }

    private fun logError(err: Throwable) {
        Logger.log(Exception(err))
    }

    private fun fetchPlaylistLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            // Group 1 is the path segment after /watch/, up to the next /, ? or &. For example,
            // /watch/abc?x=1 gives abc. An empty id skips all requests.
            val id = RegexUtils.group(link, "\\/watch\\/([^\\/\\?&]+)", 1)
            if (id.isNotEmpty()) {
                // The JSON body is built by string interpolation around the id.
                val requestBody = RegexUtils.jsonBody("{\"id\":\"$id\"}")
                // The watch page link is sent as Referer, and Origin keeps its default.
                val response = CallUtils.readBody(getApi().getVideo(requestBody, link))
                // getJSONObject and getString throw JSONException when result or playlist is
                // missing. That ends in the catch with no links.
                val playlistUrl = JSONObject(response).getJSONObject("result").getString("playlist")
                val playlist = getApi().fetchPage(playlistUrl, link).execute().body()!!.string()
                // Each match is an #EXT-X-STREAM-INF line that ends in RESOLUTION=WxH, followed by
                // the variant URI on the next line. Group 1 is the height and group 2 is the URI.
                // The height must end its line, so RESOLUTION has to be the last attribute and
                // lines must end in a bare newline.
                Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)").matcher(playlist).apply {
                    while (find()) {
                        // The height becomes the quality, so RESOLUTION=1280x720 gives 720.
                        val quality = group(1).toInt()
                        val segment = group(2)
                        // Greedy .+ keeps everything up to the last slash of the playlist URL. A
                        // playlist ending in /hls/master.m3u8 therefore gives a base ending in
                        // /hls/, and the URI from group 2 is appended to it.
                        val playlistBase = RegexUtils.find(playlistUrl, "http.+\\/")
                        val variantUrl = playlistBase + segment
                        links.add(LinkPlay(variantUrl, label, quality, referer = link))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }
}
