/*
 * Keeps fixed desktop and mobile browser user-agent lists; getDefault and userAgent return the
 * first entry of a list, while randomUserAgent picks any entry with one shared Random.
 */
package unnamed

import java.util.Random

/** Browser user-agent strings for requests to the sources and video hosts. */
object UserAgentProvider {
    private val desktop = listOf(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.110 Safari/537.36",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.1 Safari/605.1.15",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:95.0) Gecko/20100101 Firefox/95.0"
    )
    private val mobile = listOf(
        "Mozilla/5.0 (Linux; Android 11; Pixel 5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.104 Mobile Safari/537.36",
        "Mozilla/5.0 (iPhone; CPU iPhone OS 15_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.1 Mobile/15E148 Safari/604.1"
    )
    private val random = Random()

    /**
     * Returns the object itself, for callers that ask for an instance.
     */
    val instance: UserAgentProvider get() = this

    fun getDefault(): String = desktop[0]

    fun userAgent(mobile: Boolean): String = if (mobile) this.mobile[0] else desktop[0]

    fun randomUserAgent(mobile: Boolean): String {
        val list = if (mobile) this.mobile else desktop
        // nextInt(size) gives 0 up to size-1, e.g. 0 to 2 for the three desktop entries.
        return list[random.nextInt(list.size)]
    }
}
