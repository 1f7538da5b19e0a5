/*
 * Shows one game URL in a WebView. start passes the URL in the "game_url" extra, and onCreate sets
 * up the toolbar and the WebView before loading it. Play Store links and market: links are not
 * loaded. They go to an outside app, and the activity then closes. Downloads are sent out as
 * ACTION_VIEW intents.
 */
package xyz.bralenix.animetv.ads.gamecenter

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.activity_game_play.*

import unnamed.AppConfig
import unnamed.Logger

import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.view.BaseActivity

class GameActivity : BaseActivity() {

    /**
     * Read on first use and fails with a NullPointerException if the activity was started without
     * extras or without "game_url"; start is the launcher here that sets it.
     */
    val gameUrl: String by lazy { intent.extras!!.getString("game_url")!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_play)
        setupToolbar()
        // Must come before loadGame so the settings and the client below already apply to the
        // first page load.
        setupWebView()
        loadGame()
    }

    fun loadGame() {
        webview.loadUrl(gameUrl)
    }

    fun setupToolbar() {
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        webview.settings.javaScriptEnabled = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccess = true
        webview.settings.databaseEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.javaScriptCanOpenWindowsAutomatically = false
        // Downloads are handed to whichever app handles ACTION_VIEW for that URL; with none, nothing
        // happens.
        webview.setDownloadListener { url, _, _, _, _ ->
            val i= Intent(Intent.ACTION_VIEW)
            i.data= Uri.parse(url)
            try {
                startActivity(i)
            } catch (ignored: ActivityNotFoundException) {
            }
        }
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request!!.url.toString()
                Logger.log("GAME", url)

                if (url.startsWith("https://play.google.com") or url.startsWith("market://")) {
                    openAppInStore(url)
                    return true
                }

                // Any other URL gets the default WebViewClient behaviour, which lets the WebView
                // load it itself.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    fun openAppInStore(url: String) {
        Logger.log("GAME CENTER", "openAppInGp $url")
        // Runs before the intent is tried, so it happens even when no activity can open the link.
        AppConfig.onStoreLinkOpened()
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
        }
        // Runs whether or not the store intent started, so any store link closes the game screen.
        finish()
    }

    companion object {

        fun start(context: Context, gameUrl: String) {
            val intent = Intent(context, GameActivity::class.java)
            intent.putExtra("game_url", gameUrl)
            context.startActivity(intent)
        }
    }
}
