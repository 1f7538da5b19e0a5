/*
 * Loads anime from a site through ZingTvClient by scraping HTML with Jsoup. searchAnimes builds
 * Anime entries from result items, and resolveAnime fills the country and episode list from the
 * detail page. emitEpisodeLinks pulls player sources out of script code on an episode page.
 * loadEpisodes returns anime.episodes, so it reflects only what resolveAnime stored. Each method
 * logs exceptions. emitEpisodeLinks emits nothing when it fails and does not call onComplete
 * itself.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.json.JSONObject
import org.jsoup.Jsoup.parse
import java.util.regex.Pattern
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay

class ZingTvSource : AnimeLoader() {

    companion object {
        @JvmStatic
        fun firstAsciiText(list: List<String>): String {
            // Returns the first trimmed entry whose characters all lie in 0x00 to 0xFF, or an
            // empty string if none does. For example, ["Việt Nam", " Japan"] gives Japan. Empty
            // entries never match, because + needs at least one character.
            for (ele in list) {
                val value = ele.trim()
                val regex = Regex("[\\x00-\\xFF]+")
                if (regex.matches(value)) {
                    return value
                }
            }
            return ""
        }
    }

    override fun loadEpisodes(anime: Anime): List<Episode> {
        return anime.episodes
    }

    override fun getSource(): AnimeSource = AnimeSource.ZINGTV

    override fun searchAnimes(keyword: String): List<Anime> {
        val listRows = mutableListOf<Anime>()
        try {
            // !! turns a null body into an exception, and the catch then returns an empty list.
            val res = ZingTvClient.api.search(keyword).execute().body()!!.string()
            val doc = parse(res)
            for (ele in doc.select("div.item")) {
                // The anime id is the base URL followed by the item's link href. Any
                // selectFirst(...)!! that finds nothing throws and stops the loop, but rows
                // already added are still returned.
                val id = ZingTvClient.baseUrl + ele.selectFirst("a")!!.attr("href")
                val title = ele.selectFirst("div.box-description")!!.selectFirst("a")!!.text()
                val info = ele.selectFirst("div.info-detail")!!.text()
                // The year is the first run of four digits in the info text.
                val yearString = RegexUtils.find(info, "\\d{4}")
                listRows.add(Anime(id, title, "", false, "", year = yearString,
                        source = getSource()))
            }
        } catch (ex: Exception) {
            Logger.log(ex)
        }
        return listRows
    }

    override fun resolveAnime(anime: Anime): Anime {
        try {
            val res = ZingTvClient.api.fetchPage(anime.id).execute().body()!!.string()
            val doc = parse(res)

            // Removes the first strong element inside the tag block before reading its text. The
            // remaining text is split on commas.
            val info = doc.selectFirst("div.tag")!!
            info.selectFirst("strong")!!.remove()
            val country = info.text().split(",")
            val detectedCountry = firstAsciiText(country)
            // The country is only overwritten when some entry is entirely in the 0x00 to 0xFF
            // range.
            if (detectedCountry.isNotEmpty()) {
                anime.country = detectedCountry
            }

            val episodes = mutableListOf<Episode>()
            for (ele in doc.select("div.subtray")) {
                val eId = ZingTvClient.baseUrl + ele.selectFirst("a")!!.attr( "href")
                val eTitle = ele.selectFirst("h4.title")!!.text()
                // The first number without leading zeros becomes the episode's title. For example,
                // "Tập 05" gives 5.
                val eNumber = RegexUtils.find(eTitle, "[1-9]\\d*")
                episodes.add(Episode(eId, eNumber))
            }

            anime.episodes = episodes
            // A single episode whose title is not all digits marks the anime as a movie. Here
            // isMovie is only ever set to true.
            if (anime.episodes.size == 1) {
                val number = anime.episodes[0].title
                val isNumbered = number.matches(Regex("\\d+"))
                if (!isNumbered) {
                    anime.isMovie = true
                }
            }

        } catch (ex: Exception) {
            Logger.log(ex)
        }
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val res = ZingTvClient.api.fetchPage(episode.id, anime.id).execute().body()!!.string()
            // Captures each object literal passed to push( that contains "source", with newlines
            // allowed inside it. Because of [^}], an object with nested braces is cut at its first
            // closing brace.
            val matcher = Pattern.compile("push\\((\\{([^\\}]|\\n)+source([^\\}]|\\n)+\\})").matcher(res)
            val sources = mutableListOf<LinkPlay>()
            while (matcher.find()){
                var json = matcher.group(1)!!
                // Quote the script object's keys so the block parses as JSON
                json = json.replace("label:", "\"label\":")
                json = json.replace("isHD:", "\"isHD\":")
                json = json.replace("source:", "\"source\":")
                json = json.replace("index:", "\"index\":")
                val obj = JSONObject(json)
                var sourceLink = obj.getString("source")
                val label = obj.getString("label")
                // The quality is the first number in the label, or 480 when there is none. For
                // example, 720p gives 720.
                val quality = RegexUtils.findOrDefault(label, "\\d+", "480").toInt()
                // A protocol-relative source starting with // gets https: in front.
                if (sourceLink.startsWith("//")) {
                    sourceLink = "https:$sourceLink"
                }
                // Empty sources are dropped. Each link is labelled with the source's code in
                // brackets followed by [DR], and it carries no referer.
                if (sourceLink.length > 0) {
                    sources.add(LinkPlay(sourceLink, "[${getSource().animeSourceCode}][DR]", quality))
                }
            }
            // All found sources go out together in one list, which may be empty. An exception
            // before this line means nothing is emitted.
            emitter.onNext(sources)
        } catch (e: Exception) {
            Logger.log(e)
        }
    }
}
