package unnamed

import java.io.IOException
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import retrofit2.Call

// String, regex and call helpers the scrapers use in extension form; see RegexUtils.

fun String.findGroup(regex: String, group: Int, default: String = "") = RegexUtils.group(this, regex, group, default)
fun String.group(regex: String, group: Int, default: String = "") = RegexUtils.group(this, regex, group, default)
fun String.groupOr(regex: String, group: Int, default: String) = RegexUtils.group(this, regex, group, default)
fun String.matchGroup(regex: String, group: Int = 0, default: String = "") = RegexUtils.group(this, regex, group, default)
fun String.matchGroup(regex: String, default: String) = RegexUtils.group(this, regex, 0, default)
fun matchGroup(text: String, regex: String, group: Int) = RegexUtils.group(text, regex, group)
fun String.firstMatch(regex: String) = RegexUtils.group(this, regex)
fun String.findMatch(regex: String) = RegexUtils.group(this, regex)
fun String.findFirst(regex: String, default: String = "") = RegexUtils.group(this, regex, 0, default)
fun String.findFirstOr(regex: String, default: String) = RegexUtils.group(this, regex, 0, default)

/** Host name of a URL, for labels such as "[AZ][host]". */
fun String.domain() = RegexUtils.hostName(this)
fun String.hostName() = RegexUtils.hostName(this)

/** The first number in the text, e.g. 720 for "720p"; 0 when there is none. */
fun String.extractNumber() = RegexUtils.parseNumber(this)

/** Form bodies from an already encoded "a=1&b=2" string. */
fun String.toFormBody(): RequestBody = RegexUtils.formBody(this)

fun String.parseHtml(): Document = Jsoup.parse(this)

/** Runs the call and reads its body; an HTTP error without a body throws. */
fun Call<ResponseBody>.bodyString(): String {
    val response = execute()
    return response.body()?.string() ?: throw IOException("HTTP ${response.code()} " + request().url)
}

fun Call<ResponseBody>.extract() = bodyString()
@JvmName("bodyStringOf")
fun bodyString(call: Call<ResponseBody>) = call.bodyString()


fun logDebug(tag: String, message: String) = Logger.d(tag, message)

fun Throwable.logError() = AnimeLoader.logError(this)
