/*
 * Scrapes playable video links from an embed page on an IO thread and hands them to a callback on
 * the Android main thread. scrapeLinks fetches the embed page, pulls a player URL out of it, and
 * fetches that URL as a JSON array. It then turns each entry's player script into a list of
 * LinkPlay. Both requests go through one lazily built Retrofit api.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

import java.util.regex.Pattern

import xyz.bralenix.animetv.model.LinkPlay

object StreamVnRepository {
    private fun scrapeLinks(linkEmbed: String, referer: String, language: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // The embed page is requested with the caller's referer, while the player request
            // below sends the embed URL as its referer.
            val embedResponse = api.fetchEmbed(linkEmbed, referer).execute()
            // A missing body throws here, and the catch below ends scraping, although onComplete
            // still runs.
            val embedContent = embedResponse.body()!!

            val dataUrl = RegexUtils.firstGroup(embedContent.string(), "url[^']+'([^']+)", 1)
            // A protocol-relative value that starts with // gets an https: prefix.
            val playerUrl = if (dataUrl.startsWith("//")) "https:$dataUrl" else dataUrl

            val playerResponse = api.fetchEmbed(playerUrl, linkEmbed).execute()
            val playerContent = playerResponse.body()!!

            val content = playerContent.string()
            val jsonArray = JSONArray(content)

            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                val source = json.getString("player_jw")

                // Cuts the bracketed sources array out of the player script and quotes its file,
                // type and label keys so that each object parses with JSONObject.
                val sourceText = RegexUtils.firstGroup(
                    source,
                    "sources[^\\[]+(\\[([^\\[]|\\n)+\\])",
                    1
                )
                    .replace("file:", "\"file\":")
                    .replace("type:", "\"type\":")
                    .replace("label:", "\"label\":")

                // The match is lazy and stops at line breaks, so each {...} object is matched on
                // its own, even with several on one line.
                val pattern = Pattern.compile("\\{.+?\\}")
                val matcher = pattern.matcher(sourceText)

                val links = arrayListOf<LinkPlay>()

                while (matcher.find()) {
                    val data = matcher.group()
                    val jsonData = JSONObject(data)

                    val file = jsonData.getString("file")
                    val label = jsonData.getString("label")
                    // toInt throws NumberFormatException for non-numeric text, which ends scraping
                    // through the catch.
                    val quality = RegexUtils.firstMatch(label, "\\d+", "480").toInt()

                    val link = LinkPlay(
                        link = file,
                        label = language,
                        quality = quality,
                        referer = linkEmbed
                    )

                    links.add(link)
                }

                // One list is emitted per JSON array entry, so a single loadLinks call can invoke
                // the callback several times.
                emitter.onNext(links)
            }
        } catch (e: Exception) {
            // Exceptions are only printed: lists already emitted stay delivered, and the stream
            // completes instead of signalling onError.
            e.printStackTrace()
        }

        emitter.onComplete()
    }

    fun loadLinks(linkEmbed: String, language: String, subtitle: String, referer: String, callback: Callback) {
        Observable.create<List<LinkPlay>> { emitter ->
            scrapeLinks(linkEmbed, referer, language, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinksLoaded(it)
            }, {
                // RxJava also routes an exception thrown by the callback here, where it is wrapped
                // and logged rather than rethrown.
                Exception(it).logError()
            })
    }

    private var _api: StreamVnApi? = null

    val api: StreamVnApi
        /**
         * Synchronized so that concurrent first callers build only one client; later calls return
         * the cached instance.
         */
        @Synchronized get() {
            if (_api == null) {
                val client = OkHttpClient.Builder()
                    .addInterceptor(BaseUrlInterceptor("https://embed.streamvn.com"))
                    .addInterceptor(UserAgentInterceptor("https://embed.streamvn.com"))
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })

                _api = Retrofit.Builder()
                    .baseUrl("https://embed.streamvn.com")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client.build())
                    .build()
                    .create(StreamVnApi::class.java)
            }

            return _api!!
        }

    interface StreamVnApi {
        @GET
        fun fetchEmbed(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
