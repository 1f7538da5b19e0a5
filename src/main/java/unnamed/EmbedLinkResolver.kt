/*
 * Resolves embed player URLs of two shapes into direct HLS stream links. A
 * "/public/(dist/)index.html?id=" page fetches its playlist from "/playlist/<token>/<time>". A
 * "/play/<token>" page fetches from "/view/<token>". Each shape builds a fresh Retrofit API for
 * the embed host, reads the master playlist, and turns every stream entry into a LinkPlay whose
 * quality is the stream's height. fetchLinks does this work on the IO scheduler and hands the
 * results to a callback on the Android main thread. isSupportedEmbed checks the same two patterns.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import okhttp3.logging.HttpLoggingInterceptor
import xyz.bralenix.animetv.model.LinkPlay

internal object EmbedLinkResolver {

    private fun resolveEmbedLinks(
        linkEmbed: String,
        label: String,
        referer: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            // Group 1 is the scheme plus host and becomes the prefix; group 3 is everything after
            // "id=" and becomes the token.
            if ("(https?:\\/\\/[^\\/]+)\\/public\\/(dist\\/)?index\\.html\\?id=(.+)".toRegex().matches(linkEmbed)) {
                val prefix = linkEmbed.findGroup("(https?:\\/\\/[^\\/]+)\\/public\\/(dist\\/)?index\\.html\\?id=(.+)", 1, "")
                val token = linkEmbed.findGroup("(https?:\\/\\/[^\\/]+)\\/public\\/(dist\\/)?index\\.html\\?id=(.+)", 3, "")
                if (prefix.isNotEmpty() && token.isNotEmpty()) {
                    val api = createApi(prefix)
                    // The current time in milliseconds is the last path segment, and the embed URL
                    // is sent as the Referer.
                    val playList =
                        api.fetchPlaylist("$prefix/playlist/$token/${System.currentTimeMillis()}", linkEmbed)
                            .execute()
                    // Reads the height from a WxH pair on an #EXT-X-STREAM-INF line and the URI
                    // from the next line. For example, "...1280x720" followed by "/s/720.m3u8"
                    // gives quality 720 and the link prefix + "/s/720.m3u8". The \n needs LF line
                    // endings.
                    val playRegex = Pattern.compile("#EXT-X-STREAM-INF.+\\d+x(\\d+)\\n(.+)")

                    val playsLink = playRegex.matcher(playList.body()!!.string())
                    val links = ArrayList<LinkPlay>()
                    while (playsLink.find()) {
                        val res = playsLink.group(1).toInt()
                        val subLink = "$prefix${playsLink.group(2)}"
                        links.add(
                            LinkPlay(
                                subLink, label, res, referer = linkEmbed
                            )
                        )
                    }

                    // All matches go out in one onNext call, even when the list is empty.
                    emitter.onNext(links)
                }
            } else if ("(https:\\/\\/[^\\/]+)\\/play\\/([^\\/]+)".toRegex().matches(linkEmbed)) {
                emitter.onNext(resolvePlayLinks(linkEmbed, referer, label))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }

        // onComplete runs whether the URL matched, failed or did not match.
        emitter.onComplete()
    }

    fun fetchLinks(
        linkEmbed: String,
        label: String,
        referer: String,
        callback: ResultCallback<List<LinkPlay>>
    ) {
        // Each emitted list reaches callback.onLinksLoaded on the main thread. Errors from the
        // stream are only logged.
        Observable.create { emitter ->
            resolveEmbedLinks(linkEmbed, label, referer, emitter)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                Logger.log(Exception(it))
            })
    }

    @Suppress("RegExpRedundantEscape")
    fun resolvePlayLinks(linkEmbed: String, referer: String, label: String): List<LinkPlay> {
        val links = ArrayList<LinkPlay>()
        try {
            val prefix = linkEmbed.findGroup("(https:\\/\\/[^\\/]+)\\/play\\/([^\\/]+)", 1, "")
            val token = linkEmbed.findGroup("(https:\\/\\/[^\\/]+)\\/play\\/([^\\/]+)", 2, "")
            val api = createApi(prefix)
            val playList =
                api.fetchPlaylist("$prefix/view/$token", linkEmbed).execute()
            val res = playList.body()!!.string()
            // Unlike the public shape, this pattern needs an explicit RESOLUTION= attribute before
            // the height.
            val playRegex = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
            val playsLink = playRegex.matcher(res)
            while (playsLink.find()) {
                val quality = playsLink.group(1).toInt()
                val subLink = "$prefix${playsLink.group(2)}"
                // Each link carries an x-proxy-pass header holding its creation time in
                // milliseconds.
                links.add(
                    LinkPlay(
                        subLink,
                        label,
                        quality,
                        customHeaders = hashMapOf(
                            "x-proxy-pass" to "${System.currentTimeMillis()}"
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Logger.log(e)
        }

        return links
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call, with logging set to NONE.
     * Retrofit.baseUrl rejects strings that are not valid HTTP URLs, and the callers catch that
     * exception.
     */
    private fun createApi(baseUrl: String): Api {
        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(BaseUrlInterceptor(baseUrl))
        httpClient.addInterceptor(UserAgentInterceptor(baseUrl))
        val logInterceptor = HttpLoggingInterceptor()
        logInterceptor.level = HttpLoggingInterceptor.Level.NONE
        httpClient.addInterceptor(logInterceptor)

        val builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
        return builder.build().create(Api::class.java)
    }

    /**
     * Must stay in step with the patterns in resolveEmbedLinks. The first accepts http or https,
     * the second only https, and each must match the whole string.
     */
    fun isSupportedEmbed(linkEmbed: String): Boolean {
        return "(https?:\\/\\/[^\\/]+)\\/public\\/(dist\\/)?index\\.html\\?id=(.+)".toRegex().matches(linkEmbed) || "(https:\\/\\/[^\\/]+)\\/play\\/([^\\/]+)".toRegex()
            .matches(linkEmbed)
    }

    interface Api {

        @GET
        fun fetchPlaylist(
            @Url playlistUrl: String,
            @Header("Referer") referer: String
        ): Call<ResponseBody>
    }
}
