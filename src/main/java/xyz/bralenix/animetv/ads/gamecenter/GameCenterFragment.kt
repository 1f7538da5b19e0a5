/*
 * Fetches an HTML game list page whose address is stored Base64-encoded in AppConfig. Jsoup strips
 * a few elements from it on an IO thread, and the result is rendered in the WebView with the list
 * URL as its base. Clicks go one of three ways: URLs matching the click patterns load in place,
 * store links go to an outside app, and every other link opens in GameActivity. The load's
 * Disposable is kept so onDestroyView can cancel it.
 */
package xyz.bralenix.animetv.ads.gamecenter

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Base64.decode
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlin.text.Charsets.UTF_8

import kotlinx.android.synthetic.main.fragment_game_center.*

import unnamed.AppConfig
import unnamed.BaseFragment
import unnamed.Http
import unnamed.Logger
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import org.jsoup.Jsoup
import io.reactivex.android.schedulers.AndroidSchedulers

import xyz.kicu.animevsub.R

class GameCenterFragment : BaseFragment() {
    /**
     * Null until loadGameList runs and then holds the pending fetch.
     */
    private var gameListLoad: io.reactivex.disposables.Disposable? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_game_center
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The client is installed first, so links in the list are handled by it from the moment
        // the list appears.
        setupWebView()
        loadGameList()
    }

    fun loadGameList() {
        // The configured value is Base64. The decoded bytes are read as UTF-8 to give the list URL.
        val gameCenterUrl = decode(AppConfig.getGamelist(), Base64.DEFAULT).toString(UTF_8)
        // Emits at most one string. If fetching or parsing throws, the error is only logged and
        // the stream completes with no value, so the WebView keeps its current content.
        gameListLoad = Observable.create<String> {
            try {
                val body = Jsoup.parse(Http.client.get(gameCenterUrl)).also {
                    // Every img with class back and every div with class lead is dropped before
                    // the page is serialised.
                    it.select("img.back").remove()
                    it.select("div.lead").remove()
                }
                it.onNext(body.toString())
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            it.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Using the list URL as the base lets relative links and resources resolve against
                // the list's site, so clicks reach shouldOverrideUrlLoading as absolute URLs.
                webview.loadDataWithBaseURL(
                    gameCenterUrl,
                    it,
                    "text/html;charset=UTF-8",
                    null,
                    null
                )
            }, {})
    }

    // Disposed with the view, so a list that arrives after leaving is not shown.
    override fun onDestroyView() {
        gameListLoad?.dispose()
        super.onDestroyView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        webview.settings.javaScriptEnabled = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccess = true
        webview.settings.databaseEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.javaScriptCanOpenWindowsAutomatically =
            false
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request!!.url.toString()
                Logger.log("GAME CENTER", url)
                // Checked before the store test, so a store URL that also contains "click?" or
                // "?click" loads in this WebView instead of opening the store.
                if (url.contains("https://1.flygame.io/flya/aproxy") or url.contains("?click") or url.contains(
                        "click?"
                    )
                ) {
                    return super.shouldOverrideUrlLoading(view, request)
                }

                if (url.startsWith("https://play.google.com") or url.startsWith("market://")) {
                    openExternalLink(url)
                    return true
                }
                // Every remaining link opens in its own GameActivity, and this WebView stays on
                // the list; requireContext throws if the fragment is no longer attached.
                GameActivity.start(requireContext(), url)
                return true
            }
        }
    }

    /**
     * Unlike GameActivity.openAppInStore, this neither notifies AppConfig nor closes anything, and
     * a missing handler is silently ignored.
     */
    fun openExternalLink(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
        }
    }
}
