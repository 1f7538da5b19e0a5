/*
 * Finds playable video links for an anime episode across several site-specific loaders and hands
 * them to a Callback. Subclasses supply search, episode listing and anime resolution. The base
 * class wraps these blocking calls in Observables. When links are asked for on a source other than
 * the anime's own, it searches that source, matches the anime by title, type and year, and then
 * matches episodes by title. The companion's loadAllSources starts one loadLinks per chosen
 * source, and each emitted list goes through dispatchLinks, which either passes direct links on or
 * resolves one embed link through playLink. initWebSession loads a source's page in a WebView so
 * its cookies and user agent are stored.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import xyz.bralenix.animetv.api.myanimelist.MyanimelistLoader
import xyz.bralenix.animetv.api.okru.OkRu
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.model.AnimeSourceKt

// The sources a home screen can be picked from (settings).
val allSources: List<AnimeSource> get() = AnimeSourceKt.getAnimeSourceHaveUI()

/**
 * Subclasses must implement loadEpisodes, searchAnimes, getSource and resolveAnime; the other
 * members either have empty defaults or wrap those four.
 */
abstract class AnimeLoader {
    private val logTag = javaClass.simpleName
    // The default returns no links, so a subclass overrides this or emitEpisodeLinks. anime is
    // nullable here, though emitEpisodeLinks always passes a non-null one.
    open fun getEpisodeLinks(episode: Episode, anime: Anime?): List<LinkPlay> {
        return emptyList()
    }

    // loadLinks calls onComplete as soon as this returns, so an override must emit all its lists
    // before returning. It may call onNext several times, but anything emitted after completion is
    // ignored by the emitter.
    open fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        emitter.onNext(getEpisodeLinks(episode, anime))
    }

    // Runs loadEpisodes on the subscribing thread, emits one list and completes; an exception
    // thrown there reaches the subscriber as onError, because Observable.create routes it that
    // way.
    fun fetchEpisodes(anime: Anime): Observable<List<Episode>> {
        return Observable.create {
            it.onNext(loadEpisodes(anime))
            it.onComplete()
        }
    }

    abstract fun loadEpisodes(anime: Anime): List<Episode>
    // The default emits nothing and never completes, so a subscriber waits until it disposes.
    open fun fetchAnimeInfo(anime: Anime): Observable<List<Anime>> {
        return Observable.create {}
    }

    // The same single-emission wrapper as fetchEpisodes, around searchAnimes.
    fun searchObservable(keyword: String): Observable<List<Anime>> {
        return Observable.create {
            it.onNext(searchAnimes(keyword))
            it.onComplete()
        }
    }

    abstract fun searchAnimes(keyword: String): List<Anime>
    abstract fun getSource(): AnimeSource
    // The source's base URL; initWebSession loads it and stores the saved cookies and user agent
    // under it.
    open val pageUrl: String
        get() = getSource().url


    // The default emits nothing and never completes.
    open fun fetchDiscoverAnime(): Observable<Anime> {
        return Observable.create<Anime> {}
    }
    // The per-source limit in milliseconds that loadAllSources applies.
    open fun getTimeout(): Long = 0

    // episodeIndex must be a valid index into animeRaw.episodes in both branches; an out-of-range
    // index throws inside create and arrives as onError. Every other path ends in onComplete, and
    // a failed search or match emits one empty list rather than an error.
    fun loadLinks(animeRaw: Anime, episodeIndex: Int): Observable<List<LinkPlay>> {
        return Observable.create<List<LinkPlay>> {
            // For the anime's own source, links come straight from the stored episode without any
            // search.
            if (getSource() == animeRaw.source) {
                emitEpisodeLinks(animeRaw.episodes[episodeIndex], animeRaw, it)
            } else {
                // Another source: search it for the same anime and use its episodes.
                val animes = animeRaw.title.run {
                    searchAnimes(animeRaw.searchTitle)
                }
                // findMatchingAnime returns the resolved anime, so its isMovie and its episode
                // list come from this source's full data.
                var anime = findMatchingAnime(animeRaw, animes)
                Logger.log("Loader", anime.toString())
                if (anime != null) {
                    val eps = loadEpisodes(anime);
                    Logger.log("Loader", eps.toString())
                    if (eps.isNotEmpty()) {
                        // A movie keeps every episode the source lists. A series keeps only
                        // episodes whose title equals the requested one, so "Episode 5" matches
                        // only candidates titled exactly "Episode 5".
                        val episodes =
                            if (anime.isMovie) eps else filterMatchingEpisodes(
                                animeRaw.episodes[episodeIndex], eps
                            )
                        if (episodes.isNotEmpty()) {
                            // Each matching episode emits its own list, so one source can trigger
                            // the callback several times.
                            episodes.forEach { episode ->
                                emitEpisodeLinks(episode, anime, it)
                            }
                        } else {
                            it.onNext(emptyList())
                        }
                    } else {
                        it.onNext(emptyList())
                    }
                } else {
                    it.onNext(emptyList())
                }

            }
            it.onComplete()
        }
    }

    // Resolves each search result in order until one passes the title, type and year checks. The
    // return inside the inline find exits findMatchingAnime with the resolved anime itself;
    // otherwise the predicate yields false, so find never returns an unresolved entry and the
    // result is null when nothing matches. resolveAnime runs once per candidate checked and stops
    // at the first match.
    fun findMatchingAnime(animeRaw: Anime, animes: List<Anime>): Anime? {
        return animes.find { it ->
            val anime = resolveAnime(it)
            Logger.log("LOADER", anime.toString())
            if (isSameTitle(animeRaw, anime)) {
                if (animeRaw.isMovie == anime.isMovie) {
                    // The type must agree before the year is compared; isSameTitle and sameYear
                    // are open, so subclasses can change both tests.
                    sameYear(animeRaw, anime).apply {
                        if (this == true) {
                            return anime

                        } else {
                            Logger.log("Loader", "${animeRaw.releaseDate} ${anime.releaseDate}")
                            false
                        }
                    }
                } else {
                    Logger.log("Loader", "${animeRaw.isMovie} ${anime.isMovie}")
                    false
                }

            } else {
                Logger.log("Loader", "${animeRaw.title} ${anime.title}")
                false
            }

        }
    }

    // Keeps candidates whose title equals the episode title exactly, case-sensitive and in
    // candidate order. Duplicates are all kept, and an empty result makes loadLinks emit an empty
    // list.
    fun filterMatchingEpisodes(episode: Episode, candidates: List<Episode>): List<Episode> {
        val matchEpisodes = ArrayList<Episode>()
        candidates.forEach { it ->
            if (episode.title == it.title) {
                matchEpisodes.add(it)
            }
        }
        return matchEpisodes
    }

    companion object {
        /**
         * Shared by every loader in the process. playLink adds each URL it handles, so the same
         * URL is skipped on later calls until clearLoadedPlayUrls runs.
         */
        private val loadedPlayUrls: ArrayList<String> = ArrayList()
        /**
         * An empty list does nothing, so the callback never hears about a source that found no
         * links. If any link is an embed, the direct links in the same list are dropped and only
         * the first embed goes to playLink: for [direct, embedA, embedB], only embedA is resolved.
         */
        fun dispatchLinks(context: Context, callback: Callback, links: List<LinkPlay>) {
            if (links.isNotEmpty()) {
                if (hasEmbedLink(links)) {
                    // Only the first entry with isEmbed set is resolved.
                    playLink(context, links.first { it.isEmbed }, callback)
                } else {
                    var list: MutableList<LinkPlay> = mutableListOf()
                    for (play in links) {
                        // A link whose URL contains "lotus" passes only when AppConfig enables it;
                        // with it disabled, [x, y-lotus] reaches the callback as [x]. The callback
                        // can still receive an empty list if every link is filtered out.
                        if (AppConfig.isLotusEnabled() || !play.link.contains("lotus")) {
                            list.add(play);
                        }
                    }
                    callback.onLinksLoaded(list)
                }
            }
        }

        /**
         * Wraps the throwable so Logger receives an Exception; loadAllSources uses this for every
         * per-source failure.
         */
        fun logError(error: Throwable) {
            Logger.logException(Exception(error))
        }

        fun clearLoadedPlayUrls() {
            loadedPlayUrls.clear()
        }

        /**
         * With no else branch, this when compiles only while it covers every AnimeSource value, so
         * a new source needs a branch here.
         */
        fun createLoader(animeSource: AnimeSource): AnimeLoader {
            return when (animeSource) {
                AnimeSource.ANIMEHAY -> AnimeHayProvider()
                AnimeSource.VUIGHE -> VuigheSource()
                AnimeSource.ANIME47 -> Anime47Source()
                AnimeSource.ANI4U -> Ani4uSource()
                AnimeSource.ANIMET -> AnimetSource()
                AnimeSource.ANIMETVN -> AnimetvnSource()
                AnimeSource.ANIMEZ -> AnimeZSource()
                AnimeSource.ZINGTV -> ZingTvSource()
                AnimeSource.HAYGHE -> HaygheSource()
                AnimeSource.ANIVSUB -> AnivsubSource()
                AnimeSource.ANIMEVIETSUB -> AnimeVietsubSource()
                AnimeSource.ANIVN -> AnivnSource()
                AnimeSource.MOTANIME -> MotanimeSource()
                AnimeSource.ANIMECHILL -> AnimechillSource()
                AnimeSource.LOKLOK -> LokLokProvider()
                AnimeSource.MYANIMELIST -> MyanimelistLoader()
            }
        }

        /**
         * Creates a fresh loader for each initial source that is absent from the exclude list
         * (indexOf < 0) and starts its WebView session. It must run on the UI thread, because
         * initWebSession builds a WebView.
         */
        fun warmUpAllSources(context: Activity) {
            val config = AppConfig
            val excludeSources = config.getExcludeSources()
            for (source in config.getInitSources()) {
                if (excludeSources.indexOf(source) < 0) {
                    Logger.log("WEBVIew", "$source")
                    createLoader(source).initWebSession(context)
                }
            }
        }

        /**
         * Gives the same result as links.any { it.isEmbed }; dispatchLinks checks it first, so its
         * later call to first never throws.
         */
        private fun hasEmbedLink(links: List<LinkPlay>): Boolean {
            for (link in links) {
                if (link.isEmbed) {
                    return true
                }
            }
            return false
        }

        fun loadAllSources(
            context: Context,
            anime: Anime,
            episodeIndex: Int,
            callback: Callback
        ): CompositeDisposable {
            // The anime's own source goes first, so its loader is subscribed first. Other sources
            // are added only when both getChecked and getMatchId return true.
            val sources = mutableListOf<AnimeSource>()
            sources.add(anime.source)
            if (getChecked() && getMatchId()) {
                val defaultSources = getDefaultSources()
                val ignoreSourcesPlays = getIgnoreSourcesPlay()
                defaultSources.forEach { src ->
                    if (src != anime.source && !ignoreSourcesPlays.contains(src.animeSourceCode)) {
                        sources.add(src)
                    }
                }
                // Runs after the additions, so an excluded source is dropped even when it is the
                // anime's own source. remove takes out one occurrence, and the list holds each
                // source at most once.
                for (src in AppConfig.getExcludeSources()) {
                    sources.remove(src)
                }
            }
            // The caller owns the returned disposables and disposes them to stop pending loads and
            // their callbacks.
            val disposables = CompositeDisposable()
            for (src in sources) {
                val loader = createLoader(src)
                // Each source runs independently, so the callback may fire once per source in
                // arrival order; errors, timeouts included, are only logged. A timeout of 0 (the
                // default) means none: Rx's timeout(0) would end every load before its first list.
                val links = loader.loadLinks(anime, episodeIndex)
                // The work runs on the io scheduler and results are delivered on the main thread,
                // so dispatchLinks and the callback always run there.
                val d = (if (loader.getTimeout() > 0) links.timeout(
                    loader.getTimeout(), TimeUnit.MILLISECONDS
                ) else links).subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe({
                    dispatchLinks(context, callback, it)
                }, {
                    logError(it)
                })
                disposables.add(d)

            }
            return disposables
        }

        /**
         * The same list as getDefaultSources, rebuilt on every read.
         */
        val sources: List<AnimeSource> get() = getDefaultSources()

        /**
         * The candidate extra sources for loadAllSources, subscribed in this order after the
         * anime's own source.
         */
        fun getDefaultSources(): List<AnimeSource> {
            return listOf(
                AnimeSource.ANIMEHAY,
                AnimeSource.VUIGHE,
                AnimeSource.ANIME47,
                AnimeSource.ANI4U,
                AnimeSource.ANIMET,
                AnimeSource.ANIMETVN,
                AnimeSource.ANIMEVIETSUB,
                AnimeSource.ANIVN,
                AnimeSource.LOKLOK
            )
        }

        // Each play URL is handed to a resolver only once until the list is cleared.
        fun playLink(context: Context, play: LinkPlay, callback: Callback) {
            val playLink = play.link
            Logger.log("LOADER", "$playLink")
            // The URL is recorded after the branch even when no resolver matches, so an unhandled
            // URL is not retried either.
            if (!loadedPlayUrls.contains(playLink)) {
                if (Regex("https?:\\/\\/[^\\/]+\\/v\\/([^\\/]+)").matches(playLink)) {
                    VPathSource.loadLinks(playLink, play.label, "", callback)
                } else {
                    // The remaining branches test plain substrings, so a URL containing two of
                    // these markers goes to whichever appears earlier in the chain.
                    if (playLink.contains("ok.ru")) {
                        OkRu.loadLinks(playLink, play.label, callback)
                    } else if (playLink.contains("drive.google")) {
                        GoogleDriveSource.loadLinks(playLink, play.label, play.subtitle, callback)
                    } else if (playLink.contains("animevhay.xyz")) {
                        AnimeVhaySource.loadLinks(playLink, play.label, play.referer, callback)
                    } else if (playLink.contains("phimmoi.vip")) {
                        LinkLoader.fetchLinks(
                            playLink, play.label, play.referer, callback
                        )
                    } else if (EmbedLinkResolver.isSupportedEmbed(playLink)) {
                        EmbedLinkResolver.fetchLinks(
                            playLink, play.label, play.referer, callback
                        )
                    } else if (playLink.contains("moekawaii")) {
                        MoekawaiiSource.loadLinks(
                            playLink,
                            play.label,
                            play.subtitle,
                            play.referer,
                            callback
                        )
                    } else if (playLink.contains("streamvn")) {
                        StreamVnRepository.loadLinks(
                            playLink,
                            play.label,
                            play.subtitle,
                            play.referer,
                            callback
                        )
                    } else if (playLink.contains("dood")) {
                        DoodStreamSource.fetchLinks(
                            playLink, play.label, play.referer, callback
                        )
                    } else if (playLink.contains("clipwatching")) {
                        ClipWatchingSource.loadLinks(playLink, play.label, callback)
                    } else if (playLink.contains("balabolo.xyz")) {
                        BalaboloSource.loadLinks(playLink, play.label, play.referer, callback)
                    } else if (playLink.contains("watching.vn")) {
                        WatchingVnSource.loadLinks(
                            playLink, play.label, play.referer, callback
                        )
                    } else if (playLink.contains("dailymotion")) {
                        DailymotionSource.loadLinks(
                            playLink, play.label, play.referer, callback
                        )
                    } else if (playLink.contains("ninjastream")) {
                        NinjaStreamSource.fetchLinks(playLink, play.label, play.referer, callback)
                    } else if (playLink.contains("playtube")) {
                        PlayTubeSource.loadLinks(playLink, play.label, play.referer, callback)
                    } else if (playLink.contains("mixdrop")) {
                        MixdropSource.loadLinks(play, callback)
                    } else if (playLink.contains("gdriveplayer")) {
                        GdrivePlayerSource.loadLinks(
                            playLink, play.label, play.subtitle, callback
                        )
                    } else if (playLink.contains("yourupload")) {
                        YourUploadSource.instance.fetchLinks(
                            playLink, play.label, play.quality, callback
                        )
                    } else if (playLink.contains("youtube")) {
                        YoutubePlayer.playYoutubeLink(
                            context, playLink, play.label, callback
                        )
                    } else if (playLink.contains("playhbq")) {
                        PlayHbqSource.loadLinks(playLink, play.label, play.referer, callback)
                    } else if (playLink.contains("suckplayer")) {
                        SuckPlayerRepository.loadLinks(
                            playLink, play.label, play.referer, callback
                        )
                    } else if (playLink.contains("imagezip")) {
                        ImageZipSource.loadLinks(playLink, play.label, play.referer, callback)
                    } else if (playLink.contains("beststream") or RegexUtils.findGroup(
                            playLink,
                            "https?:\\/\\/[^\\/]+\\/api\\/play\\/([^\\/\\?]+)",
                            1
                        ).isNotEmpty()
                    ) {
                        BestStreamSource.loadLinks(context, playLink, play.label, callback)
                    }

                }
                loadedPlayUrls.add(playLink)
            }

        }
    }


    // Must run on the UI thread, as WebView requires. The WebView is never attached to a layout;
    // it only visits pageUrl so the site sets its cookies.
    open fun initWebSession(context: Activity) {
        val myWebView = WebView(context)
        val webSettings = myWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(myWebView, true)
        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String) {
                // Cookies and user agent are read and stored under pageUrl rather than the url
                // that finished, so a redirect still saves them under the source's base URL.
                // Nothing is saved when the site set no cookies.
                val cookies = CookieManager.getInstance().getCookie(pageUrl)
                Logger.log("WEBVIew", "onPageFinished " + pageUrl)
                if (cookies != null) {
                    Logger.log("WEBVIew", "onPageFinished " + view?.settings?.userAgentString)
                    CookieStore.saveCookie(cookies, pageUrl)
                    CookieStore.saveUserAgent(pageUrl, view?.settings?.userAgentString!!)
                }

            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                Logger.log("WEBVIew", "onReceivedSslError ")
            }
        }
        myWebView.loadUrl(pageUrl)
        Logger.log("WEBVIew", "init ${pageUrl}")
    }

    // Compares season numbers. The first pattern finds a marker such as "ss02", "season 2" or "2nd
    // season", and the second takes its first number without leading zeros, so "ss02" and "season
    // 2" both give "2". Of the ordinal forms, only "nd" is recognized.
    fun sameSeason(animeRaw: Anime, anime: Anime): Boolean {
        val rawSeason = RegexUtils.find(animeRaw.title.lowercase().run {
            RegexUtils.find(
                this,
                "(ss\\d+)|(season\\s?\\d+)|(\\d+nd\\sseason)"
            )
        }, "[1-9]\\d*")
        val season = RegexUtils.find(anime.title.lowercase().run {
            RegexUtils.find(this, "(ss\\d+)|(season\\s?\\d+)|(\\d+nd\\sseason)")
        }, "[1-9]\\d*")
        return rawSeason == season
    }

    // Main titles compare case-insensitively, while the otherTitle and altTitle pairings compare
    // exactly. The last resort is matching after the season markers are removed.
    open fun isSameTitle(rawAnime: Anime, anime: Anime): Boolean {
        return rawAnime.title.lowercase() == anime.title.lowercase() || rawAnime.otherTitle == anime.altTitle || rawAnime.altTitle == anime.otherTitle || rawAnime.altTitle == anime.altTitle || sameTitleIgnoringSeason(
            rawAnime, anime
        )
    }

    // Markers are removed and the rest trimmed only when the seasons agree, so "foo season 2" and
    // "foo ss2" both become "foo" and match.
    fun sameTitleIgnoringSeason(animeRaw: Anime, anime: Anime): Boolean {
        return if (sameSeason(animeRaw, anime)) {
            animeRaw.title.lowercase().replace(Regex("(ss\\d+)|(season\\s?\\d+)|(\\d+nd\\sseason)"), "")
                .trim() == anime.title.lowercase().replace(
                Regex("(ss\\d+)|(season\\s?\\d+)|(\\d+nd\\sseason)"), ""
            ).trim()
        } else false
    }

    // Compares only the first four characters, so "2019-04-05" and "2019" match. An empty date on
    // either side means no match, and any non-empty date must have at least four characters.
    open fun sameYear(rawAnime: Anime, anime: Anime): Boolean {
        return if (rawAnime.releaseDate
                .isNotEmpty() && anime.releaseDate
                .isNotEmpty()
        ) rawAnime.releaseDate.substring(0, 4) == anime.releaseDate.substring(0, 4) else false
    }

    // The default emits nothing and never completes.
    open fun fetchCategories(): Observable<List<CategoryHolder>> {
        return Observable.create {

        }
    }

    // Turns a search result into a fuller Anime; findMatchingAnime calls it once for each
    // candidate it tests.
    abstract fun resolveAnime(anime: Anime): Anime
    // The same single-emission wrapper as fetchEpisodes, around resolveAnime.
    fun fetchResolvedAnime(anime: Anime): Observable<Anime> {
        return Observable.create {
            it.onNext(resolveAnime(anime))
            it.onComplete()
        }
    }


}
