/*
 * Resolves a video page link to one direct video URL on an IO thread and delivers it on the main
 * thread. scrapeLinks takes the hash segment after video/ in the link and posts it, together with
 * the referer's origin, to a player endpoint on the link's own host. It then reads videoSource
 * from the JSON reply. One list is emitted, and it is empty when no hash is found or a step
 * throws.
 */
package unnamed

import android.annotation.SuppressLint

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

import xyz.bralenix.animetv.model.LinkPlay

object SuckPlayerRepository {
    /**
     * Picked once when the object is initialized and shared by the HTTP client and every LinkPlay
     * built here.
     */
    val userAgent = UserAgentProvider.instance.randomUserAgent(false)

    private fun scrapeLinks(link: String, language: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        var links = arrayListOf<LinkPlay>()

        try {
            val hash = RegexUtils.firstGroup(link, "video\\/([^\\/]+)", 1)
            if (hash.isNotEmpty()) {
                val host = RegexUtils.originOf(link)
                // The endpoint is built on the link's own origin, not the api's base host, so it
                // relies on @Url taking a full URL.
                val subApiUrl = "$host/player/index.php?data=$hash&do=getVideo"

                val params = hashMapOf<String, String>()
                params["hash"] = hash
                params["r"] = RegexUtils.originOf(referer)

                // The Origin header carries the link's origin, while the r form field carries the
                // referer's origin.
                val sources = api.fetchVideo(subApiUrl, params, RegexUtils.originOf(link)).extract()
                val json = JSONObject(sources)

                val url = json.getString("videoSource")

                val header = hashMapOf(
                    "accept" to "*/*"
                )

                // Quality is always set to 720 whatever the source, and the video page link is
                // used as the referer.
                links.add(
                    LinkPlay(
                        link = url,
                        label = language,
                        quality = 720,
                        referer = link,
                        userAgent = userAgent,
                        customHeaders = header
                    )
                )
            }
        } catch (e: Exception) {
            // A failure is logged, and the still-empty list is emitted below, so subscribers get
            // an empty result instead of onError.
            e.logError()
        }

        emitter.onNext(links)
        emitter.onComplete()
    }

    @SuppressLint("CheckResult")
    fun loadLinks(link: String, language: String, referer: String, callback: Callback) {
        Observable.create<List<LinkPlay>> { emitter ->
            scrapeLinks(link, language, referer, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Exception(it).logError()
            })
    }

    private var _api: SuckPlayerApi? = null

    val api: SuckPlayerApi
        @Synchronized get() {
            if (_api == null) {
                val host = "https://suckplayer.xyz"
                val client = OkHttpClient.Builder()
                    .addInterceptor(BaseUrlInterceptor(host, userAgent))
                    .addInterceptor(UserAgentInterceptor(host))
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })

                _api = Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client.build())
                    .build()
                    .create(SuckPlayerApi::class.java)
            }

            return _api!!
        }

    interface SuckPlayerApi {
        /**
         * Every fetchVideo call is a form-encoded POST that carries the XMLHttpRequest marker
         * header.
         */
        @Headers("x-requested-with: XMLHttpRequest")
        @FormUrlEncoded
        @POST
        fun fetchVideo(
            @Url url: String,
            @FieldMap params: HashMap<String, String>,
            @Header("Origin") origin: String
        ): Call<ResponseBody>
    }
}
