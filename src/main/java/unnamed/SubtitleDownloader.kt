/*
 * Fetches a subtitle with the default user agent and an optional referer, writes the body to a
 * fixed file in the cache folder and emits that file once.
 */
package unnamed

import android.content.Context

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import okhttp3.Request

import java.io.File
import java.io.IOException

/**
 * Downloads a subtitle file into the cache folder (sending the referer when there is one) and
 * emits the file.
 */
class SubtitleDownloader(
    private val context: Context,
    private val url: String,
    private val referer: String
) : ObservableOnSubscribe<File> {

    override fun subscribe(emitter: ObservableEmitter<File>) {
        val builder = Request.Builder().url(url).header("User-Agent", UserAgentProvider.getDefault())
        if (referer.isNotEmpty()) builder.header("Referer", referer)
        // use closes the response once the body is copied; an exception thrown here reaches
        // subscribers as an error when this runs through Observable.create.
        HttpClients.builder().build().newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} $url")
            // The fixed name means each download overwrites the previous subtitle file.
            val file = File(context.cacheDir, "subtitle")
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            emitter.onNext(file)
            emitter.onComplete()
        }
    }
}
