/*
 * Resolves a video page on a fixed streaming host into at most one playable link and hands it to a
 * Callback on the main thread. fetchLinks runs fetchDoodLinks on the IO scheduler. That method
 * loads the page and finds a pass_md5 path, then requests the path with the page as Referer. When
 * the reply is a URL, it builds the final link with random characters, a token and the current
 * time. A failure is logged and an empty list is emitted instead, so the callback still gets a
 * result.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.math.floor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import xyz.bralenix.animetv.model.LinkPlay

object DoodStreamSource {

    interface DoodStreamApi {

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    lateinit var cachedApi: DoodStreamApi

    @Synchronized
    fun getApi(): DoodStreamApi {
        if (!::cachedApi.isInitialized) {
            val baseUrl = "https://dood.to"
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
            cachedApi = retrofit.create(DoodStreamApi::class.java)
        }
        return cachedApi
    }

    // Appends ten random alphanumeric characters, then the token and expiry query
    fun buildTokenUrl(link: String, token: String): String {
        val sb = StringBuilder()
        repeat(10) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray().let {
                // The index is floor(random × 62), which falls in 0 to 61. For example, a random
                // value of 0.5 gives index 31.
                it[floor(Math.random() * it.size).toInt()]
            })
        }
        // The expiry value is the current time in milliseconds, so it is not a future time. With
        // token abc and time 1000, the tail is ?token=abc&expiry=1000.
        return link + sb + "?token=" + token + "&expiry=" + System.currentTimeMillis()
    }

    private fun fetchDoodLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            // execute() is synchronous, so this must run off the main thread. A null body makes !!
            // throw, and the catch then leaves links empty.
            val res = getApi().fetchPage(link).execute().body()!!.string()
            // The first match of a path that starts with /pass_md5 and runs up to the next single
            // quote. An empty result is treated as no match and skips the token request.
            val md5Path = RegexUtils.find(res, "\\/pass_md5[^']+")
            Logger.log("DOOD", md5Path)
            if (md5Path.isNotEmpty()) {
                // Reduces the page URL to its scheme and host, so the pass_md5 path is requested
                // on the same host as the page.
                val baseUrl = RegexUtils.find(link, "https?:\\/\\/[^\\/]+")
                val tokenRes = getApi().fetchPage(baseUrl + md5Path, link).execute().body()!!.string()
                // Only a reply that starts with http is used as the link base. Any other reply
                // gives no link.
                if (tokenRes.isNotEmpty() && tokenRes.startsWith("http")) {
                    // The token is the last path segment of md5Path, so /pass_md5/a/b gives b.
                    val token = RegexUtils.group(md5Path, "\\/([^\\/]+)$", 1)
                    links.add(LinkPlay(buildTokenUrl(tokenRes, token), label, referer = link))
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // The list is emitted once even after a failure, holding whatever was collected before it.
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun fetchLinks(link: String, label: String, referer: String, callback: Callback) {
        // Results arrive on the main thread. Errors that reach onError are wrapped in an Exception
        // and logged, and the callback is not called for them.
        Observable.create<List<LinkPlay>> { emitter ->
            fetchDoodLinks(link, label, emitter)
        }.subscribeOn(Schedulers.io())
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
}
