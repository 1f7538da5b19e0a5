/*
 * Turns AnimeTVN HTML pages into app models: film-list cards and a detail page into Anime, the
 * genre menu into CategoryHolder items, the episode list into Episode items, and the pagination
 * into a next-page link. List cards read their episode badge through parseEpisodeNumbers, which
 * always yields a current number and a total that may be "???". isSingleEpisode then sets the
 * movie flag from that pair. The detail page fills an existing Anime through parseCategories and
 * parseYear. Links are kept as the page gives them, with no base URL joined.
 */
package unnamed

import java.util.regex.Pattern

import org.jsoup.Jsoup.parse
import org.jsoup.nodes.Element

import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category
import xyz.bralenix.animetv.model.Episode

fun parseFilmList(html: String): List<Anime> {
    val doc = parse(html)
    // Each film_item card becomes one Anime, and a card missing any selected node throws.
    val listNode = doc.selectFirst("div.film-list").select("div.film_item")

    val movies = ArrayList<Anime>()
    for (node in listNode) {
        val mode = node.selectFirst("div.mode")
        val views = mode.selectFirst("span.viewed").text()
        val yearDataInHtml = mode.selectFirst("span.year").text()
        val episodeInfoInHtml = mode.selectFirst("span.time").text()

        val episodeNumbers = parseEpisodeNumbers(episodeInfoInHtml)
        // The first entry is either a run of digits or "0", so toInt fails only past the Int
        // range.
        val currentEpisode = episodeNumbers[0].toInt()
        val totalEpisode = episodeNumbers[1]
        // A movie only for 1/1; a non-numeric total such as "???" gives false.
        val isMovie = isSingleEpisode(currentEpisode, totalEpisode)

        val url = node.selectFirst("a").attr("href")
        val titleString = node.selectFirst(".tooltip_title").text()
        val poster = node.selectFirst("img").attr("src")
        // Parenthesized text is removed greedily, and the result serves as both the title and
        // nameEng.
        var name = titleString.replace("\\(.+\\)".toRegex(), "").trim()

        val anime = Anime(url, name, poster, isMovie, "", totalEpisode, currentEpisode)
        anime.views = views
        anime.year = yearDataInHtml.firstMatch("\\d{4}")
        anime.nameEng = name
        anime.source = AnimeSource.ANIMETVN

        movies.add(anime)
    }

    return movies
}

fun parseGenreList(html: String): List<CategoryHolder> {
    val doc = parse(html)
    // The genre menu is taken to be the third dropdown. Fewer than three dropdowns throws
    // IndexOutOfBoundsException.
    val categoryWrapper = doc.select("ul.dropdown-menu")[2]
    val nodes = categoryWrapper.select("div.col-xs-12")

    val categoryItems = mutableListOf<CategoryHolder>()
    for (item in nodes) {
        val url = item.selectFirst("a").attr("href")
        // The name is the item's full text, not only the text of its link.
        val name = item.text()
        val category = Category(url, name, CategoryColors.defaultColor(), AnimeSource.ANIMETVN)
        categoryItems.add(CategoryHolder(category))
    }

    return categoryItems
}

private fun isSingleEpisode(currentEpisode: Int, totalEpisode: String): Boolean {
    return try {
        // Current is checked first, so the total is parsed only when current is 1.
        currentEpisode == 1 && currentEpisode == totalEpisode.toInt()
    } catch (e: NumberFormatException) {
        false
    }
}

private fun parseCategories(cat: Element): List<Category> {
    // Only an item holding a .fa-list icon yields categories; any other item gives an empty list.
    if (cat.select(".fa-list").size > 0) {
        val urlAndNames = cat.select("a")
        return ArrayList<Category>().apply {
            urlAndNames.forEach {
                add(Category(it.attr("href"), it.text(), CategoryColors.defaultColor(), AnimeSource.ANIMETVN))
            }
        }
    }
    return emptyList()
}

private fun parseEpisodeNumbers(raw: String): Array<String> {
    val m = Pattern.compile("\\d+").matcher(raw)

    val matches = ArrayList<String>()
    while (m.find()) {
        matches.add(m.group())
    }

    // For example, "" gives 0/???, "Tập 5" gives 5/???, "5/12" gives 5/12, and "3 - 10/24" takes
    // the last two runs, 10/24.
    if (matches.size == 0) {
        return arrayOf("0", "???")
    } else if (matches.size == 1) {
        return arrayOf(matches[0], "???")
    } else if (matches.size == 2) {
        return arrayOf(matches[0], matches[1])
    }

    val size = matches.size
    return arrayOf(matches[size - 2], matches[size - 1])
}

fun parseDetailPage(html: String, anime: Anime): Anime {
    val doc = parse(html)
    val animeInfoNode = doc.selectFirst("div._info_wrap")
    val infoNode = animeInfoNode.selectFirst("ul.more-info")
    val categoryNode = infoNode.selectFirst("li.has-color")
    anime.categories = parseCategories(categoryNode)
    anime.ratingCount = animeInfoNode.selectFirst("span.count-rating-num").text()
    anime.rating = animeInfoNode.selectFirst("span.rating-text").text()
    anime.description = animeInfoNode.selectFirst("div.content").text()
    anime.url = animeInfoNode.selectFirst("a.play-now").attr("href")
    anime.year = infoNode.parseYear()
    val nameEngTag = animeInfoNode.selectFirst("h3.name-eng")
    // Falls back to the existing title when the page has no English-name heading.
    anime.nameEng = nameEngTag?.text() ?: anime.title
    return anime
}

fun parseEpisodeList(html: String): List<Episode> {
    val doc = parse(html)
    val episodeList = ArrayList<Episode>()
    val listWrapper = doc.selectFirst("ul.listep")
    val nodes = listWrapper.select("li")
    for (node in nodes) {
        val all = node.select("a")
        for (a in all) {
            val link = a.attr("href")
            val name = a.text()
            // Trims zero padding, so "007" becomes "7".
            val episodeName = name.stripLeadingZeros()
            val episode = Episode(link, episodeName)
            episodeList.add(episode)
        }
    }
    return episodeList
}

fun findNextPageLink(html: String): String? {
    val navBar = parse(html).select("a[rel=next]")
    // The first rel=next anchor is used, and its href is returned unchanged.
    return if (navBar.isNotEmpty()) navBar[0].attr("href") else null
}

fun Element.parseYear(): String {
    val liTags = select("li.has-color")
    for (tag in liTags) {
        val icon = tag.selectFirst("i.fa-calendar")
        // The first item with a calendar icon supplies the year; "" is returned when no item has
        // one.
        if (icon != null) {
            return tag.text().firstMatch("\\d{4}")
        }
    }
    return ""
}

private fun String.stripLeadingZeros(): String {
    // Only "_End" is removed here, unlike the Anime47 version, so "001_END" becomes "1_END".
    // Dash-separated parts are trimmed one by one, and an all-zero name is returned unchanged.
    val target = replace("_End", "")
    // Nếu link tập phim có dạng 001-End, 002-END, ... ở đó chuỗi có dấu -
    // Nếu tên file ở đây cũng có dạng 0001 -> 0018, hãy update cách lọc ở khối else
    return if (target.indexOf("-") >= 0) {
        val tokens = target.split("-")
        val sb = StringBuilder()
        for (token in tokens) {
            sb.append("${token.stripLeadingZeros()}-")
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
