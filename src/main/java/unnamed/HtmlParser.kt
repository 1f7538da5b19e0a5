package unnamed

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/** Parses a page's HTML with Jsoup. */
object HtmlParser {
    fun parse(html: String): Document = Jsoup.parse(html)
}
