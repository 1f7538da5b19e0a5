/*
 * Turns Anime47 HTML pages into app models: a detail page fills an existing Anime, the latest list
 * and the related-anime table build new ones, the watch panel yields Episode items and the
 * pagination bar yields the next page. Detail and list parsing both pass badge text through
 * extractProgress, then split the "current/total" result into a count and a label. Most
 * site-relative hrefs are joined to baseUrl. Most lookups chain selectFirst with no null check, so
 * a page missing an expected node throws; only findNextPageUrl and parseRelatedAnime catch errors.
 */
package unnamed

import java.util.regex.Pattern

import org.jsoup.Jsoup.parse
import org.jsoup.nodes.Document
import unnamed.AnimeLoader.Companion.logError

import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category
import xyz.bralenix.animetv.model.Episode

/**
 * Overwrites fields on the given anime and returns the same instance; any missing required node
 * makes selectFirst return null and this throws.
 */
// Anime47's detail page; AnimeHay's is parseAnimeDetail (AnimeHayParser.kt).
fun parseAnime47Detail(html: String, anime: Anime): Anime {
    val doc = parse(html)
    // Removes "Full", then bracketed and parenthesized text. Each regex is greedy, spanning from
    // the first opening mark to the last closing one, so "Foo [HD] Full (2020)" becomes "Foo".
    anime.title = doc.selectFirst("span.title-1").text().replace("Full", "").replace("\\[.+\\]".toRegex(), "").replace("\\(.+\\)".toRegex(), "").trim()
    val infoNode = doc.selectFirst("div.movie-meta-info")
    anime.year = doc.selectFirst("span.title-year").text().firstMatch("\\d{4}")
    val relativeUrl = doc.selectFirst("a.btn-red").attr("href")
    // Drops the first character of the href, so "./phim/x" becomes "/phim/x" before the base is
    // prepended.
    anime.url = baseUrl() + relativeUrl.substring(1, relativeUrl.length)
    val categoryNodes = infoNode.select("a[href~=the-loai]")
    val categories = mutableListOf<Category>()
    for (node in categoryNodes) {
        // A href of "./the-loai/x" becomes the base plus "/the-loai/x".
        categories.add(Category(baseUrl() + node.attr("href").replace("./", "/"), node.text(), CategoryColors.defaultColor(), AnimeSource.ANIME47))
    }
    anime.categories = categories
    anime.description = doc.selectFirst("div.news-article").text()
    anime.relatedAnimes = doc.parseRelatedAnime(anime.id)
    anime.thumbnail = doc.selectFirst("div.movie-l-img").selectFirst("img").attr("src")
    val imdb = doc.selectFirst("dd.imdb").text()
    val progress = extractProgress(imdb)
    // For "Tập 12/24" the progress is "12/24", giving count 12, label "24" and not finished. Only
    // "1/1" counts as finished, and "3/???" keeps "???" as the label.
    if (progress.isNotEmpty()) {
        val tokens = progress.split("/")
        val episodeCount = tokens[0].toInt()
        val episodeLabel = tokens[1]
        val isFinished = episodeCount == 1 && tokens[0] == tokens[1]
        anime.episodeCount = episodeCount
        anime.episodeLabel = episodeLabel
        anime.isFinished = isFinished
    } else {
        // No progress text leaves count and label untouched and marks the anime finished.
        anime.isFinished = true
    }
    anime.nameEng = doc.selectFirst("span.title-2").text()
    return anime
}

fun parseLatestMovies(html: String): List<Anime> {
    val movies = mutableListOf<Anime>()

    val doc = parse(html)
    val listNode = doc.selectFirst("ul#movie-last-movie").select("li")
    for (node in listNode) {
        val name = node.selectFirst("div.movie-title-1").text()
        // Keeps the part before the first "|", turns dashes into spaces and drops bracketed and
        // parenthesized text.
        val nameEng = name.split("|")[0].replace("-", " ").replace("\\[.+\\]".toRegex(), "").replace("\\(.+\\)".toRegex(), "").trim()
        val url = "https://anime47.com" + node.selectFirst("a").attr("href").replace("./", "/")
        val episodeInfo = node.selectFirst("span.ribbon").text()
        val currentEpisode = extractProgress(episodeInfo)
        val viewInfo = node.selectFirst("span.viewed-right").text()
        // The style holds the image in single quotes, as in url('x.jpg'). The quoted run is taken
        // and the quotes removed, giving x.jpg.
        val thumbnail = node.selectFirst("div.public-film-item-thumb").attr("style").firstMatch("'.+'").replace("'", "")

        if (currentEpisode.isNotEmpty()) {
            val token = currentEpisode.split("/")
            val episodeCount = token[0].toInt()
            val episodeLabel = token[1]
            val isFinished = episodeCount == 1 && token[0] == token[1]
            val anime = Anime(url, nameEng, thumbnail, isFinished, "", episodeLabel, episodeCount)
            anime.source = AnimeSource.ANIME47
            movies.add(anime)
        } else {
            // Items with no progress badge are stored as a finished single episode with label "1".
            val anime = Anime(url, nameEng, thumbnail, true, "", "1", 1)
            anime.source = AnimeSource.ANIME47
            movies.add(anime)
        }
    }

    return movies
}

// Extracts a "current/total" progress such as "12/24" or "3/???", or "" when none is found
fun extractProgress(raw: String): String {
    // Strips a plus followed by letters, such as "+Sub", before matching.
    val cleaned = raw.replace("\\+[a-zA-Z]+".toRegex(), "")
    // "???" is tried before "??" so that a three-mark total is matched whole. find returns only
    // the first match.
    val pattern = Pattern.compile("\\d+\\/(\\d+|(\\?\\?\\?|\\?\\?))")
    val m = pattern.matcher(cleaned)
    return if (m.find()) m.group() else ""
}

fun parseEpisodes(html: String): List<Episode> {
    val doc = parse(html)
    val episodeGroups = doc.selectFirst("div[data-type=watch]").select("div.episodes")
    val episodes = mutableListOf<Episode>()
    for (group in episodeGroups) {
        for (aTag in group.select("a")) {
            val url = aTag.attr("href")
            val name = aTag.text()
            // The href is passed as both the first and the third argument.
            episodes.add(Episode(url, stripLeadingZeros(name), url))
        }
    }
    return episodes
}

fun findNextPageUrl(data: String): String? {
    try {
        val nav = parse(data).selectFirst("ul.pagination").select("li")
        var i = 0
        for (li in nav) {
            // The class must equal "active" exactly. The following li supplies the link; when the
            // active item is last, the loop ends and null is returned.
            if (li.attr("class") == "active") {
                if (i < nav.size - 1) {
                    val nextTag = nav[i + 1]
                    val aTag = nextTag.selectFirst("a")
                    val relative = aTag.attr("href")
                    return relative.replace("./", baseUrl() + "/")
                }
            }
            i++
        }
    } catch (e: Exception) {
        logError(e)
    }

    return null
}

fun Document.parseRelatedAnime(currentId: String): List<Anime> {
    val relatedAnime = mutableListOf<Anime>()

    try {
        val div = this.selectFirst("div.CSSTableGenerator")
        val trs = div.select("tr")
        // Row 0 is skipped as the header, and the link is read from each row's second cell.
        for (i in 1 until trs.size) {
            val td = trs[i].select("td")[1]
            val a = td.selectFirst("a")
            val id = baseUrl() + a.attr("href")
            val title = a.text()
            val anime = Anime(id, title, "", false, "")
            anime.source = AnimeSource.ANIME47
            anime.current = currentId == id
            relatedAnime.add(anime)
        }
    } catch (e: Exception) {

    }

    return relatedAnime
}

private fun stripLeadingZeros(data: String): String {
    // Both "_End" and "_END" are removed first. "001-002" is split into parts and each part is
    // trimmed, giving "1-2". An all-zero name such as "000" is returned unchanged.
    val target = data.replace("_End", "").replace("_END", "")
    // Nếu link tập phim có dạng 001-End, 002-END, ... ở đó chuỗi có dấu -
    // Nếu tên file ở đây cũng có dạng 0001 -> 0018, hãy update cách lọc ở khối else
    return if (target.indexOf("-") >= 0) {
        val tokens = target.split("-")
        val sb = StringBuilder()
        for (token in tokens) {
            sb.append("${stripLeadingZeros(token)}-")
        }
        val resultStr = sb.toString()
        resultStr.substring(0, resultStr.length - 1)
    } else {
        val chars = target.toCharArray()
        for (i in chars.indices) {
            if (chars[i] != '0') return target.substring(i, target.length)
        }
        target
    }
}

private fun baseUrl() = AnimeSource.ANIME47.url
