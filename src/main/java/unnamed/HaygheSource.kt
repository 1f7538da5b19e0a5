/*
 * Scrapes one anime site through HaygheClient and Jsoup for search results, series details,
 * episode lists and playable links. resolveAnime fills the anime's episodeUrl, and loadEpisodes
 * fetches that page. emitEpisodeLinks reads ids from an episode page and sends the player response
 * to three parsers. Each parser pushes its own list, so one episode can produce several onNext
 * calls. Errors are logged and leave empty or partial results.
 */
package unnamed

import io.reactivex.ObservableEmitter
import okhttp3.ResponseBody
import org.json.JSONArray
import org.jsoup.Jsoup
import retrofit2.Response
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay
import java.util.Locale
import java.util.regex.Pattern

class HaygheSource : AnimeLoader() {
  /**
   * The order is fixed: the three ids come from the episode page and are posted with NextEpisode
   * set to 1. The single player response then goes to parseLinkPlays, parseHlsLinks and
   * parseIframeLinks in that order, and each one emits separately.
   */
  override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
    try {
      val api: HaygheClient.Api = HaygheClient.getApi()
      val response: Response<ResponseBody> = api.get(episode.id, anime.episodeUrl).execute()
      val body: ResponseBody = response.body()!!
      // Each id regex takes the last quoted digit run on its line because .+ is greedy: in var
      // filmID = parseInt('4521'); group 1 is 4521.
      val responseString = body.string()
      "filmID.+'(\\d+)".let { regex ->
        responseString.findGroup(regex, 1, "")
      }.let { filmID ->
        "episodeID.+'(\\d+)".let { regex ->
          responseString.findGroup(regex, 1, "")
        }.let { episodeID ->
          "playTech.+'([^';]+)".let { regex ->
            responseString.findGroup(regex, 1, "")
          }.let { playTech ->
            val params = hashMapOf(
                "NextEpisode" to "1",
                "EpisodeID" to episodeID,
                "filmID" to filmID,
                "playTech" to playTech
            )
            val linksApi = HaygheClient.getApi().getPlayer(params, HaygheClient.getBaseUrl(), episode.id)
            linksApi.execute().body()!!.string().let { playerResponse ->
              Logger.log("VuigheTv", playerResponse)
              parseLinkPlays(playerResponse, episode.id).let { level1 ->
                emitter.onNext(level1)
              }
              parseHlsLinks(playerResponse, episode.id, emitter)
              parseIframeLinks(playerResponse, episode.id, emitter)
            }
          }
        }
      }
    } catch (e: Exception) {
      Logger.logError(e)
    }
  }

  /**
   * A single-item anime gets one episode pointing at episodeUrl with a blank name, and no request
   * is made. Otherwise each anchor under ul.list-episode becomes an episode whose URL is the base
   * URL plus its href.
   */
  override fun loadEpisodes(anime: Anime): List<Episode> {
    val episodes = arrayListOf<Episode>()
    if (anime.isSingle) {
      episodes.add(Episode(anime.episodeUrl, ""))
    } else {
      try {
        val api: HaygheClient.Api = HaygheClient.getApi()
        val response: Response<ResponseBody> = api.get(anime.episodeUrl, anime.id).execute()
        val body: ResponseBody = response.body()!!
        val responseString = body.string()
        val document = Jsoup.parse(responseString)
        val episodesArray = document
            .select("ul.list-episode")
            .select("a")
        for (item in episodesArray) {
          val episodeUrl = HaygheClient.getBaseUrl() + item.attr("href")
          val epsName = item.text().let {
            // The episode number is the first digit run that does not start with 0, since [1-9]
            // cannot match a leading zero: Episode 07 gives 7.
            it.findMatch("[1-9]\\d*")
          }
          val episode = Episode(episodeUrl, epsName)
          episodes.add(episode)
        }
      } catch (e: Exception) {
        Logger.logError(e)
      }
    }
    return episodes
  }

  /**
   * Spaces become + in the query, and each article on the result page becomes an Anime. Only the
   * first three collected are returned.
   */
  override fun searchAnimes(keyword: String): List<Anime> {
    val result = arrayListOf<Anime>()
    try {
      keyword.replace(" ", "+").let { query ->
        val searchApi: HaygheClient.Api = HaygheClient.getApi()
        HaygheClient.getBaseUrl().let { origin ->
          searchApi.search(query, origin).execute().body()!!.string()
        }.let { responseString ->
          Jsoup.parse(responseString).select("article")
        }.let { elements ->
          for (item in elements) {
            // Jsoup's selectFirst returns null when nothing matches, so an article without
            // span.Year throws here. That ends the whole loop and keeps only the earlier results.
            val year: String = item.selectFirst("span.Year").text()
            val statusInfo = item.selectFirst("div.anime-extras").text()
            Logger.log("HAYGHE", statusInfo)
            // isMovie is true only when the lowercased extras text matches neither alternative of
            // this pattern.
            val isMovie = item.selectFirst("div.anime-extras").text().toLowerCase(Locale.ROOT).let {
              it.findMatch("(t\u1eadp\\s?\\d+)|(tr\u1ecdn b\u1ed9)").isEmpty()
            }
            val link: String = item.selectFirst("a").attr("href")
            val title: String = item.selectFirst("h2.Title").text()
            Anime(link,
                title,
                "",
                isMovie,
                "",
                year = year,
                animeSource = getSource()).let {
              result.add(it)
            }
          }
        }
      }
    } catch (e: Exception) {
      Logger.logError(e)
    }
    return result.take(3)
  }

  /**
   * Parses the span from the first [ to the last ] as a JSON array; the match is greedy and may
   * cross newlines. Each object's file becomes the link, and the first digit run of its label
   * becomes the quality, so 720p gives 720. Any error returns an empty list.
   */
  fun parseLinkPlays(data: String, referer: String): List<LinkPlay> {
    try {
      val dataText = data.findMatch("\\[(.|\\n)+\\]")
      val json = JSONArray(dataText)
      val result = mutableListOf<LinkPlay>()
      for (i in 0 until json.length()) {
        val jsonObject = json.getJSONObject(i)
        var file = jsonObject.getString("file")
        val label = jsonObject.getString("label")
        val quality = label.findMatch("\\d+").toInt()
        if (file.startsWith("//")) {
          file = "https:$file"
        }
        result += LinkPlay(link = file,
            label = "[${getSource().getAnimeSourceCode()}][DR]",
            quality = quality,
            range = "bytes=0-")
      }
      return result.sortedWith(LinkPlayComparator())
    } catch (e: Exception) {
      Logger.logError(e)
    }
    return listOf()
  }

  /**
   * Takes the span from the first [{ to the last }] and quotes every bare file: and type: so that
   * JSONArray accepts it. hls entries are expanded from their master playlist. Other typed entries
   * are kept without a quality, and untyped ones are kept at 720 only if they pass the size check.
   * The list is emitted once after the loop, so an error on any entry loses all of them.
   */
  fun parseHlsLinks(html: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
    try {
      val data = html.findMatch("\\[\\{(.|\\n)+\\}\\]")
          .replace("file:", "\"file\":")
          .replace("type:", "\"type\":")
      val jsonArray = JSONArray(data)
      Logger.log("parseHls", jsonArray.toString())
      val links = mutableListOf<LinkPlay>()
      for (i in 0 until jsonArray.length()) {
        val jsonObject = jsonArray.getJSONObject(i)
        val file = jsonObject.getString("file")
        if (jsonObject.has("type")) {
          if (jsonObject.getString("type") == "hls") {
            file.findMatch("https?:\\/\\/[^\\/]+").let { host ->
              (HaygheClient.getApi().get(file, referer).execute().body()!!.string())
                  .let { streamInfo ->
                    Pattern
                        .compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
                        .matcher(streamInfo)
                        .let { matcher ->
                          while (matcher.find()) {
                            // The line must end right after the height. RESOLUTION=1280x720
                            // followed by a newline and /v/720.m3u8 yields quality 720 and host +
                            // /v/720.m3u8. A variant with attributes after RESOLUTION is not
                            // matched.
                            val quality = matcher.group(1).toInt()
                            val uri = host + matcher.group(2)
                            links += LinkPlay(link = uri,
                                label = "[${getSource().getAnimeSourceCode()}][HLS]",
                                quality = quality)
                          }
                        }
                  }
            }
          } else {
            links += LinkPlay(link = file,
                label = "[${getSource().getAnimeSourceCode()}][DR]")
          }
        } else {
          val play = LinkPlay(link = file,
              label = "[${getSource().getAnimeSourceCode()}][DR]",
              quality = 720)
          play.updateFileSize()
          if (play.fileSize > 10)
            links += play
        }
      }
      emitter.onNext(links)
    } catch (e: Exception) {
      Logger.logError(e)
    }
  }

  /**
   * Finds every iframe whose src starts with http and emits each resolved link as its own one-item
   * list, in page order. Supported embeds become playlist URLs, fembed pages are fetched for their
   * inner iframe, and any other src is emitted as an embed.
   */
  fun parseIframeLinks(html: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
    html.let {
      Pattern
          .compile("<iframe[^<]+src=.(http[^'\\\"]+)[^<]+<\\/iframe>")
          .matcher(it)
          .let { matcher ->
            while (matcher.find()) {
              try {
                val iframe = matcher.group(1)
                Logger.log("Vuighetv", iframe)
                if (EmbedLinkResolver.isSupportedEmbed(iframe)) {
                  val link = iframe.let {
                    "(https?:\\/\\/[^\\/]+)\\/public\\/(dist\\/)?index\\.html\\?id=(.+)".let { regex ->
                      val host = it.matchGroup(regex, 1)
                      val code = it.matchGroup(regex, 3)
                      "$host/player/$code/playlist.m3u8"
                    }
                  }
                  emitter.onNext(listOf(LinkPlay(link = link, label = "[${getSource().getAnimeSourceCode()}][P2P]", referer = iframe)))
                } else if (iframe.contains("fembed")) {
                  // If the fetched page has no iframe, selectFirst returns null and the catch
                  // skips this iframe.
                  HaygheClient.getApi().get(iframe, referer).execute().body()!!.string().let {
                    Jsoup.parse(it).selectFirst("iframe").attr("src")
                  }.let { realIframe ->
                    if (realIframe.length > 0)
                      emitter.onNext(listOf(LinkPlay(link = realIframe, label = "[${getSource().getAnimeSourceCode()}][FE]", isEmbed = true)))
                  }
                } else {
                  if (iframe.length > 0)
                    emitter.onNext(listOf(LinkPlay(link = iframe, label = "[${getSource().getAnimeSourceCode()}][FE]", isEmbed = true)))
                }
              } catch (e: Exception) {
                // an iframe that fails to resolve is skipped
              }
            }
          }
    }
  }

  override fun getSource(): AnimeSource {
    return AnimeSource.HAYGHE
  }

  /**
   * Fetches the anime page using its id as the URL and fills episodeUrl from the watch button,
   * filmId with the regex emitEpisodeLinks also uses, and subTitle. The anime is changed in place,
   * so on error it keeps only the fields set before the failure.
   */
  override fun resolveAnime(anime: Anime): Anime {
    try {
      val api: HaygheClient.Api = HaygheClient.getApi()
      val response: Response<ResponseBody> = api.get(anime.id, HaygheClient.getBaseUrl()).execute()
      val responseString = response.body()!!.string()
      val document = Jsoup.parse(responseString)
      anime.episodeUrl = document.selectFirst("a.watch_button_more").attr("href")
      anime.filmId = responseString.findGroup("filmID.+'(\\d+)", 1, "")
      anime.subTitle = document.selectFirst("h2.SubTitle").text()
    } catch (e: Exception) {
      Logger.logError(e)
    }
    return anime
  }
}
