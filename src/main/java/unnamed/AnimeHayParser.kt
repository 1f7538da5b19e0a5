/*
 * Turns AnimeHay HTML into model objects with Jsoup: a detail page fills in the Anime it is given,
 * a listing page yields new Anime entries, and pagination markup yields the next page link. All
 * three read fixed CSS selectors and pull numbers out with matchGroup patterns. parseAnimeList and
 * parseNextPage log exceptions and return what they have, while parseAnimeDetail has no catch of
 * its own.
 */
package unnamed

import org.jsoup.Jsoup
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Category
import xyz.bralenix.animetv.model.Episode

fun parseAnimeDetail(html: String, anime: Anime): Anime {
  val doc = Jsoup.parse(html)
  val title = doc.selectFirst("h1.heading_movie").text()
  // Drops "Tổng Hợp", everything from the first "(" to the last ")", a trailing four-digit year,
  // apostrophes and runs of spaces, so "Naruto (TV) 2002" becomes "Naruto".
  anime.title = title.replace("Tổng Hợp", "")
    .replace("\\(.+\\)".toRegex(), "")
    .trim()
    .replace("\\d{4}${'$'}".toRegex(), "")
    .replace("'", "")
    .replace("\\s{2,}".toRegex(), " ")
    .trim()
  anime.thumb = doc.selectFirst("div.head").selectFirst("img").attr("src")
  anime.description = doc.selectFirst("div.desc").select("p").text()
  anime.year = doc.selectFirst("div.update_time").text().matchGroup("\\d{4}")
  val scoreText = doc.selectFirst("div.score").text()
  // For text like "8.5 - 120", group 1 gives score 8.5 and group 2 gives votes 120.
  anime.score = scoreText.matchGroup("(\\d+\\.\\d+)\\s?-\\s?(\\d+)", 1)
  anime.votes = scoreText.matchGroup("(\\d+\\.\\d+)\\s?-\\s?(\\d+)", 2)
  anime.categories = doc.select("div.list_cate").select("a").map {
    Category(
      it.attr("href"),
      it.text(),
      CategoryColors.nextColor(),
      AnimeSource.ANIMEHAY)
  }
  // Episodes sort by the first number in their title, 0 if there is none, so "10" comes after "9"
  // rather than before it as plain text would.
  anime.episodes = doc.select("div.list_episode").select("a").map {
    Episode(
      id = it.attr("href"),
      title = it.text().matchGroup("[1-9]\\d*"))
  }.sortedWith(compareBy{ episode -> episode.title.matchGroup("\\d+", "0").toInt() })
  // An empty episode list, as on a movie page, gives 0. An empty title counts as 0.
  anime.currentEpisode = anime.episodes.maxOfOrNull { episode -> if (episode.title.isNotEmpty()) episode.title.toInt() else 0 } ?: 0
  // The page counts as a movie when no numbered episode was found or when type, which this
  // function reads but never sets, contains "Movie".
  anime.isMovie = anime.currentEpisode == 0 || anime.type.contains("Movie")
  anime.otherName = doc.select("div.name_other").select("div").last()?.text() ?: ""
  anime.related = doc.select("div.bind_movie").select("a").map {
    Anime(id = it.attr("href"),
      title = it.text(),
      thumbnail = "",
      isMovie = false,
      score = "")
      .apply { flagged = it.attr("class").isNotEmpty() }
  }
  // totalEpisodes is never filled here, so an empty value on the incoming Anime is shown as "??".
  if (anime.totalEpisodes.isEmpty()) {
    anime.totalEpisodes = "??"
  }
  return anime
}

fun parseAnimeList(html: String): List<Anime> {
  val list = mutableListOf<Anime>()
  // An exception stops parsing; the entries gathered so far are still returned.
  try {
    val doc = Jsoup.parse(html)
    doc.select("div.movie-item").forEach {
      val link = it.selectFirst("a").attr("href")
      val thumb = it.selectFirst("img").attr("src")
      val title = it.selectFirst("div.name-movie").text()
        .replace("Tổng Hợp", "")
        .replace("\\(.+\\)".toRegex(), "")
        .trim()
        .replace("\\d{4}${'$'}".toRegex(), "")
        .replace("'", "")
        .replace("\\s{2,}".toRegex(), " ")
        .trim()
      val score = it.select("div.score").text()
      val epsData = it.select("div.episode-latest").text()
      // An episode badge without "/" marks a movie, and its text then becomes the type.
      val movie = !epsData.contains("/")
      // "12/24" gives currentEpisode 12 and totalEpisodes "24". "3/???" gives totalEpisodes
      // "???". With no match, currentEpisode is 0.
      val currentEpisode = epsData.matchGroup("(\\d+)\\/(\\d+|\\?\\??\\??)", 1, "0").toInt()
      val totalEpisodes = epsData.matchGroup("(\\d+)\\/(\\d+|\\?\\??\\??)", 2)
      list.add(
        Anime(
          id = link,
          title = title,
          thumbnail = thumb,
          isMovie = movie,
          score = score,
          totalEpisodes = totalEpisodes,
          currentEpisode = currentEpisode,
          type = if (movie) epsData else "",
          source = AnimeSource.ANIMEHAY
        ))
    }
  } catch (e: Exception) {
    Logger.logError(e)
  }
  return list
}

fun parseNextPage(html: String): String? {
  val doc = Jsoup.parse(html)
  try {
    doc.selectFirst("div.pagination").select("a").apply {
      for (i in indices) {
        val item = get(i)
        // The link after the one with class active_page is the next page; when the active link is
        // last, the result is null.
        if (item.attr("class") == "active_page" && i < lastIndex) {
          return get(i + 1).selectFirst("a").attr("href")
        }
      }
    }
  } catch (e: Exception) {
    Logger.logMessage("Parser", "nextPage null")
  }
  return null
}
