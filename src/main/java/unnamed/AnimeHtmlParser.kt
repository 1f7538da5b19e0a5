/*
 * Uses Jsoup to read anime cards, details and episode lists out of listing and detail pages. Each
 * function catches every exception, logs it, and returns an empty list or the anime it was given.
 */
package unnamed

import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode

// Helpers for parsing HTML content from anime websites
object AnimeHtmlParser {
fun parseAnimeCards(html: String): List<Anime> {
    return try {
        val doc = Jsoup.parse(html)
        val animes = mutableListOf<Anime>()

        // Each div.ss-info card yields one Anime from its first link, always marked with
        // AnimeSource.ANIMET.
        for (card in doc.select("div.ss-info")) {
            val link = card.selectFirst("a")
            val href = link.attr("href")
            val name = link.text()

            val anime = Anime(href, name, "", false, "")
            anime.animeSource = AnimeSource.ANIMET
            animes.add(anime)
        }

        animes
    } catch (e: Exception) {
        Logger.logError(e)
        emptyList()
    }
}

fun parseAnimeDetails(html: String, anime: Anime): Anime {
    return try {
        val doc = Jsoup.parse(html)
        val content = doc.selectFirst("div.Content")

        // Fields are set in order, so a failure partway through keeps the fields that were already
        // set.
        anime.year = content.selectFirst("a[href~=/phim-nam]").text()

        anime.watchLink = content.selectFirst("a.watch_button_more").attr("href")

        val episodeElement = content.selectFirst("li.AAIco-adjust")
        val episodeText = episodeElement.text()

        // Example: text holding 12/24 splits into 12 and 24, so isSingle is false; 1/1 gives true;
        // 3/?? gives false.
        val parts = RegexUtils.firstMatch(episodeText, "(\\d+)\\/(\\d+|\\?+)", null)
            .split("/")

        // true only when the total episode count is exactly 1
        anime.isSingle = !parts[1].contains("?") &&
                parts[1].matches(Regex("\\d+")) && parts[1].toInt() == 1

        anime
    } catch (e: Exception) {
        Logger.logError(e)
        anime
    }
}

fun parseEpisodes(html: String): List<Episode> {
    return try {
        val doc = Jsoup.parse(html)
        val episodes = mutableListOf<Episode>()

        // Links from every server group are appended in page order, so an episode offered on
        // several servers appears once per server.
        for (serverGroup in doc.select("div.server-group")) {
            for (link in serverGroup.select("a")) {
                val href = link.attr("href")
                val name = link.text()

                episodes.add(Episode(
                    id = href,
                    title = name
                ))
            }
        }

        episodes
    } catch (e: Exception) {
        Logger.logError(e)
        emptyList()
    }
}
}
