/*
 * Turns HTML pages and Gson JSON responses into Anime, Category and Episode objects. Jsoup
 * selectors read attributes and text for the HTML parsers, and the JSON parsers read fixed keys
 * from each item of a "data" array. parseAnimeJson calls parseGenresJson and parseMaxEpisode for
 * every item, and no parser keeps state between calls. fillAnimeDetails and parseAnimeList
 * dereference required elements with !!, and most JSON keys are read without a has() check, so a
 * missing element or key ends in an exception. Only genres, meta, upcoming and the episode data
 * array are checked first.
 */
package unnamed

import com.google.gson.JsonObject
import org.jsoup.Jsoup
import org.jsoup.select.Elements
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category
import xyz.bralenix.animetv.model.Episode

object AnimeParser {

    /**
     * Parse chi tiết anime từ HTML
     */
    fun fillAnimeDetails(anime: Anime, html: String): Anime {
        val document = Jsoup.parse(html)

        // selectFirst returns null when the page has no div.container, so !! throws
        // NullPointerException and the id, name and type attributes cannot be read.
        val container = document.selectFirst("div.container")!!

        anime.id = container.attr("data-id")
        anime.thumbnail = document.selectFirst("meta[itemprop=image]")!!.attr("content")
        anime.totalEpisodes = "??"
        anime.name = container.attr("data-name")
        anime.description = document.selectFirst("div.film-info-description")!!.text()
        // Only a data-type of exactly "1" marks a movie; a missing attribute reads as "" and
        // counts as a series.
        anime.isMovie = container.attr("data-type") == "1"
        val tmpCategories = document.selectFirst("div.film-info-genre")!!.select("a")

        val categories = arrayListOf<Category>()
        for (category in tmpCategories) {
            val link = category.attr("href")
            val splits = link.split("/")

            // The slug is the last path segment of the genre link, e.g. "/the-loai/hanh-dong"
            // gives "hanh-dong"; a link ending in "/" gives an empty slug.
            val slug = splits[splits.size - 1]
            val name = category.text()

            val cat = Category(slug, name, CategoryColors.defaultColor(), AnimeSource.VUIGHE)
            categories.add(cat)
        }

        anime.categories = categories


        return anime
    }

    /**
     * Parse list anime từ vuighe.net
     */
    fun parseAnimeList(html: String): List<Anime> {
        val document = Jsoup.parse(html)
        val animes: ArrayList<Anime> = arrayListOf()

        // Each div.tray-item is one card, and each card needs a link, a thumbnail, a title and an
        // update line, or !! throws and the whole list fails.
        val elements: Elements = document.select("div.tray-item")

        for (element in elements) {
            val link = element.selectFirst("a")!!.attr("href")
            // Every slash is removed, not just the outer ones, so "/abc-xyz/" becomes "abc-xyz"
            // and "/a/b" becomes "ab".
            val slug = link.replace("/", "")


            val thumbnail = element.selectFirst("img.tray-item-thumbnail")!!.attr("data-src")
            val name = element.selectFirst("div.tray-item-title")!!.text()

            var updateInfo = element.selectFirst("div.tray-film-update")!!.text()
            // replace is case-sensitive, so "12/24 tập" becomes "12/24 " while a capitalized "Tập"
            // stays in the text.
            updateInfo = updateInfo.replace("tập", "")

            // A slash separating current and total episodes marks a series; "12/24" is a series
            // and text without a slash is a movie.
            val isMovie = !updateInfo.contains("/")
            // The card yields only a slug, so id stays empty; fillAnimeDetails can fill it from a
            // detail page's data-id.
            val anime = Anime(id = "", title = name, thumbnail = thumbnail, isMovie = isMovie, "")
            anime.source = AnimeSource.VUIGHE
            anime.slug = slug

            // movie
            if(isMovie) {
                anime.updateInfo = updateInfo
            }
            // tv serie
            else {
               val splits = updateInfo.split("/")

                if(splits.isEmpty()) {
                    anime.currentEpisode = 0
                    anime.totalEpisodes = "???"
                }else if(splits.size == 1) {
                    anime.currentEpisode = 0
                    anime.totalEpisodes = splits[0]
                }else {
                    // For "12/24" this sets currentEpisode to 12 and totalEpisodes to "24"; a
                    // non-numeric first part makes toInt throw NumberFormatException.
                    anime.currentEpisode = splits[0].trim().toInt()
                    anime.totalEpisodes = splits[1].trim()
                }
            }


            animes.add(anime)
        }

        return animes
    }

    /**
     * Parse list anime từ vuighe.net
     */
    fun parseAnimeJson(dataJson: JsonObject): ArrayList<Anime> {
        val animes = ArrayList<Anime>()

        // The items must sit in a "data" array; a missing key or a value that is not an array
        // makes this throw.
        val data = dataJson.get("data").asJsonArray


        data.forEach { e ->
            val item = e.asJsonObject
            val id = item.get("id").asString
            val name = item.get("name").asString
            val thumbnail = item.get("thumbnail").asString
            // These keys are required: get returns null for a missing key, and the accessor then
            // throws, which aborts the whole list.
            val isMovie = item.get("is_movie").asBoolean
            val time = item.get("time").asString
            val views = item.get("views").asString
            val slug = item.get("slug").asString

            val anime = Anime(id, name, thumbnail, isMovie, "")
            anime.views = views
            anime.categories = parseGenresJson(item)
            anime.source = AnimeSource.VUIGHE
            anime.slug = slug
            anime.isMovie = isMovie
            anime.trailer = ""

            // upcoming is optional; when asBoolean reads it, available is its negation, and when
            // it cannot, the exception is swallowed and available keeps its prior value.
            if(item.has("upcoming"))
            try {
                anime.available = !item.get("upcoming").asBoolean
            }catch (_: Exception) {

            }

            if(!isMovie) {
                // For series, totalEpisodes is the first space-separated word of time, e.g. "12 abc"
                // gives "12".
                anime.totalEpisodes = AnimeParser.firstWord(time)
                // currentEpisode comes from meta.max_episode_name and falls back to 0.
                anime.currentEpisode = parseMaxEpisode(item)
            }else {
                anime.updateInfo = time
            }

            animes.add(anime)
        }

        return animes
    }

    /**
     * Parse genre list anime từ vuighe.net
     */
    fun parseGenres(html: String): List<Category> {
        val categories = arrayListOf<Category>()
        val document = Jsoup.parse(html)

        val genreElements: Elements = document.select("a.genre-item")
        // The index > 0 check skips the first a.genre-item, so three links produce two categories.
        genreElements.forEachIndexed { index, element ->
            if(index > 0) {
                val url = element.attr("href")
                val name = element.text()
                val segments = url.split("/")
                // An element without href yields "", and the split gives [""], so the category id
                // is empty.
                val id = segments[segments.size - 1]

                val cat = Category(id, name, CategoryColors.defaultColor(), AnimeSource.VUIGHE)
                categories.add(cat)
            }
        }

        return categories
    }


    /**
     * Parse genre list anime từ vuighe.net
     */
    fun parseGenresJson(dataJson: JsonObject): List<Category> {
        val genres: ArrayList<Category> = arrayListOf()

        // An absent genres object or data array gives an empty list, but genres must be an object
        // when present or asJsonObject throws.
        if(dataJson.has("genres")) {
            val jsonGenres = dataJson.get("genres").asJsonObject

            if(jsonGenres.has("data")) {
                val data = jsonGenres.get("data").asJsonArray

                data.forEach {element ->
                    val json = element.asJsonObject
                    val genre = Category(
                        id = json.get("slug").asString,
                        title = json.get("name").asString,
                        color = CategoryColors.defaultColor(),
                        animeSource = AnimeSource.VUIGHE
                    )

                    genres.add(genre)
                }
            }
        }


        return genres
    }

    //────────────────────────────────────────────────────────────
    //
    //  META PARSER
    //
    //────────────────────────────────────────────────────────────
    /**
     * Parse max episode name
     */
    fun parseMaxEpisode(dataJson: JsonObject): Int {
        // Every failure is caught and the method returns 0, e.g. when meta is not an object or the
        // value is not an int. A max_episode_name of "12" returns 12, while "12a" throws
        // NumberFormatException inside and returns 0.
        try {
            if(dataJson.has("meta")) {
                val meta = dataJson.get("meta").asJsonObject

                if(meta.has("max_episode_name")) {
                    return meta.get("max_episode_name").asInt
                }
            }
        }catch (_: Exception) {

        }


        return 0
    }
    //────────────────────────────────────────────────────────────
    //
    //  EPISODE PARSER
    //
    //────────────────────────────────────────────────────────────
    /**
     * Parse episode từ vuighe.net
     */
    fun parseEpisodes(dataJson: JsonObject): List<Episode> {
        val episodes: ArrayList<Episode> = arrayListOf<Episode>()

        // Without a data key the result is empty; with it, each entry needs id, name, link and
        // full_name.
        if(dataJson.has("data")) {
            val data = dataJson.get("data").asJsonArray

            data.forEach { e ->
                val item = e.asJsonObject
                val id = item.get("id").asString
                val name = item.get("name").asString
                val link = item.get("link").asString
                val fullName = item.get("full_name").asString

                // Trailers and an episode zero ("Tập 0", "Tập 00") are dropped; "Tập 05" is kept.
                if(!fullName.lowercase().contains("trailer") && !Regex("tập 0+(?!\\d)").containsMatchIn(fullName.lowercase())) {
                    val episode = Episode(id, name)
                    // link is appended to the base URL unchanged, so a link of "/xem/1" gives the
                    // base followed by "/xem/1".
                    episode.url = ApiConfig.baseUrl() + link

                    episodes.add(episode)
                }
            }
        }


        return episodes
    }
    //────────────────────────────────────────────────────────────
    //
    //  HELPER
    //
    //────────────────────────────────────────────────────────────
    fun firstWord(totalString: String): String {
        // Tách chuỗi dựa trên khoảng trắng và lấy phần tử đầu tiên
        return totalString.split(" ")[0]
    }
}
