package unnamed

import java.util.regex.Pattern
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Regex and URL helpers for the scrapers. Every lookup uses the first match (Matcher.find) and
 * gives the default ("" when none is given) when nothing matches.
 */
object RegexUtils {
    private val FORM = "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
    private val JSON = "application/json; charset=UTF-8".toMediaType()

    @JvmStatic
    @JvmOverloads
    fun group(text: String, regex: String, group: Int = 0, default: String? = ""): String {
        val matcher = Pattern.compile(regex).matcher(text)
        return (if (matcher.find()) matcher.group(group) else null) ?: default ?: ""
    }

    fun find(text: String, regex: String) = group(text, regex)
    fun findOrDefault(text: String, regex: String, default: String?) = group(text, regex, 0, default)
    fun findMatch(text: String, regex: String) = group(text, regex)
    fun firstMatch(text: String, regex: String, default: String? = "") = group(text, regex, 0, default)
    fun findGroup(text: String, regex: String, group: Int) = group(text, regex, group)
    fun findGroupOrDefault(text: String, regex: String, group: Int, default: String?) = group(text, regex, group, default)
    fun firstGroup(text: String, regex: String, group: Int, default: String? = "") = group(text, regex, group, default)
    fun matchGroup(text: String, regex: String, group: Int, default: String? = "") = group(text, regex, group, default)

    /** "https://host:port" of a URL, "" when it has none. */
    fun originOf(url: String) = group(url, "^https?:\\/\\/[^\\/?#]+")
    fun domain(url: String) = originOf(url)
    fun baseUrlOf(url: String) = originOf(url)

    /** The host name alone, e.g. "ok.ru" for "https://ok.ru/video/1". */
    fun hostName(url: String) = group(url, "^(https?:)?\\/\\/([^\\/?#:]+)", 2)
    fun hostOf(url: String) = hostName(url)

    /** The URL up to and including its last "/", the base that relative playlist entries extend. */
    fun baseUrl(url: String) = url.substring(0, url.lastIndexOf('/') + 1)

    /** The first number in the text, 0 when there is none. */
    fun parseNumber(text: String) = find(text, "\\d+").toIntOrNull() ?: 0

    /** The first number in a quality label such as "720p", 720 when there is none. */
    fun qualityOf(label: String) = find(label, "\\d+").toIntOrNull() ?: 720

    /** A form body from an already encoded "a=1&b=2" string. */
    fun formBody(form: String): RequestBody = form.toRequestBody(FORM)
    fun jsonBody(json: String): RequestBody = json.toRequestBody(JSON)
}
