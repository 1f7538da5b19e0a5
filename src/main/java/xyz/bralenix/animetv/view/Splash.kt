/*
 * Runs the app's launch sequence from onCreate through to MainActivity. initApp decides whether to
 * fetch the store-listed version, go straight to country detection, or skip both when an earlier
 * check already matched. Each branch ends in checkUpdate, which may show an update dialog before
 * selectSource probes anime sources on the io scheduler and stores one. goMainWithAds then opens
 * MainActivity directly or loads a splash ad, with mainDelay as a timer-driven route to goMain.
 * The shared flags checked and matchId, set during the version and location steps, decide whether
 * the ad is tried.
 */
package xyz.bralenix.animetv.view

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.analytics.FirebaseAnalytics
import io.paperdb.Paper
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import unnamed.AdListener
import unnamed.AdPreloader
import unnamed.ActivityUtils
import unnamed.AnimeLoader
import unnamed.AppConfig
import unnamed.BillingManager
import unnamed.DelayedRunner
import unnamed.Initializer
import unnamed.LocationChecker
import unnamed.LocationListener
import unnamed.Logger
import unnamed.NetworkChecker
import unnamed.SplashAd
import unnamed.UserAgentProvider
import okhttp3.OkHttpClient
import unnamed.animeSourceManualConfig
import unnamed.cacheVersion
import unnamed.checked
import unnamed.country
import unnamed.findGroup
import unnamed.group
import io.reactivex.Observable
import unnamed.matchId
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.readText
import io.reactivex.schedulers.Schedulers
import unnamed.setAnimeSource
import unnamed.vip
import okhttp3.Request
import io.reactivex.disposables.CompositeDisposable
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.AnimeSourceKt
import xyz.bralenix.animetv.view.home.MainActivity

class Splash : BaseActivity() {

    /**
     * Holds the version-check and source-selection subscriptions so onDestroy can dispose them and
     * their callbacks stop reaching this activity.
     */
    private val disposables = CompositeDisposable()
    /**
     * Built lazily on first access, in goMainWithAds or in onDestroy. The callback wraps goMain in
     * runOnUiThread, so startActivity and finish run on the UI thread whatever thread the callback
     * fires on.
     */
    private val mainDelay by lazy { DelayedRunner(AppConfig.instance.adSplashTimeLimit) {
        runOnUiThread {
            Logger.log("SPLASH", "goMainRunnable")
            goMain()
        }
    } }

    /**
     * Destroys the whole default Paper book once when the stored cacheVersion is below 110, then
     * records 110 so later launches skip the wipe.
     */
    private fun clearOldData() {
        if (cacheVersion < 110) {
            Paper.book().destroy()
            cacheVersion = 110
        }
    }

    @SuppressLint("CheckResult")
    private fun fetchVersionAndCheck() {
        // Versions are compared as major * 100 + minor
        val v = Observable.create<Int> {
            try {
                val url = "https://play.google.com/store/apps/details?id=$packageName"
                // Blocking network read, which stays off the UI thread because of
                // subscribeOn(Schedulers.io()) below.
                val html = URL(url).openConnection().getInputStream().readText()
                val version = html.findGroup("\\[\"(\\d+\\.\\d+)\"\\]", 1, "2.09")
                Logger.log("checkMatchCondition", "Live version: $version")

                val majorVersion = version.group("(\\d+)\\.(\\d+)", 1).toInt()
                val minorVersion = version.group("(\\d+)\\.(\\d+)", 2).toInt()

                // Example: a listed version "2.15" emits 2 * 100 + 15 = 215.
                it.onNext(majorVersion * 100 + minorVersion)
            } catch (ex: Exception) {
                Logger.logError(ex)
                // Any failure, such as no network or a non-numeric group making toInt throw, emits
                // 0. That is below the built-in 209, so the subscriber takes the checkUpdate
                // branch.
                it.onNext(0)
            }
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ num ->
                    Logger.log("checkMatchCondition", "Update version: 2.09")

                    val majorVersion = "2.09".group("(\\d+)\\.(\\d+)", 1).toInt()
                    val minorVersion = "2.09".group("(\\d+)\\.(\\d+)", 2).toInt()
                    // For "2.09" this gives 2 * 100 + 9 = 209. Splitting major and minor makes
                    // "2.10" (210) rank above "2.09", unlike reading the string as a decimal.
                    val cur = majorVersion * 100 + minorVersion
                    // When the built-in version is newer than the listed one (e.g. 209 > 208, or
                    // 209 > 0 after a failed fetch), location detection is skipped: checked is
                    // set, matchId cleared, then checkUpdate runs. Otherwise checkLocation decides
                    // matchId.
                    if (cur > num) {
                        checked = true
                        matchId = false
                        checkUpdate()
                    } else {
                        checkLocation()
                    }

                }, { Logger.logError(Exception(it)) })
        disposables.add(v)
    }

    /**
     * Called on the io thread from selectSource, because each request uses the blocking execute
     * call. Sources are tried in list order and the first whose loader URL answers with a status
     * below 400 is returned. An exception only moves on to the next source.
     */
    private fun findReachableSource(sources: List<AnimeSource>): AnimeSource {
        val client = OkHttpClient.Builder().build()
        sources.forEach {
            try {
                val loader = AnimeLoader.createLoader(it)
                val request = Request.Builder()
                        .url(loader.getSource().url)
                        .header("User-Agent", UserAgentProvider.instance.userAgent(true))
                        .get()
                        .build()
                val response = client.newCall(request).execute()
                val code = response.code
                // Only the status code is used, so the response is closed right away to release
                // its connection.
                response.close()
                Log.wtf("Splash", "${it.name} $code ${loader.getSource().url}")
                if (code < 400) return it
            } catch (exception: Exception) {
                Logger.logError(exception)
            }
        }
        // Reached when the list is empty or no source answered below 400.
        return AnimeSource.MYANIMELIST
    }


    /**
     * Shows a non-cancelable dialog only when the configured currentVersion exceeds 110 and
     * isNotifyNewVersion is on. Otherwise the flow continues at once to selectSource.
     */
    private fun checkUpdate() {
        val conf = AppConfig.instance
        if (110 < conf.currentVersion &&
                conf.isNotifyNewVersion) {
            val dialog = MaterialDialog(this@Splash)
            dialog.title(R.string.alert_new_version)
            dialog.message(text = conf.updateMessage)
            dialog.cancelable(false)
            dialog.positiveButton(R.string.update_now) {
                openPlayStore()
                FirebaseAnalytics.getInstance(this@Splash)
                        .logEvent("Upgrade", Bundle.EMPTY)
                // finish ends the splash without selectSource, so the launch stops after sending
                // the user to the store.
                finish()
            }
            // isBlockedByVersion is checked for the label and again on click, so the text and
            // action agree: finish when blocked, otherwise continue to source selection.
            val txtResId = if (isBlockedByVersion()) R.string.finish_app else R.string.update_late
            dialog.negativeButton(txtResId) {
                if (isBlockedByVersion()) {
                    finish()
                } else {
                    selectSource()
                }
            }
            dialog.show()
        } else {
            selectSource()
        }
    }

    private fun checkLocation() {
        // Both callbacks set checked and log a Login analytics event before checkUpdate, so launch
        // continues whether or not a country is found.
        LocationChecker(object : LocationListener {
            override fun onCountryDetected(countryCode: String) {
                country = countryCode
                if (AppConfig.instance.supportCountries.contains(countryCode)) {
                    // This branch can only set matchId to true; an unsupported country leaves it
                    // as it was.
                    matchId = true
                }
                checked = true
                val bundle = Bundle()
                bundle.putString("Result", matchId.toString())
                bundle.putString("CountryCode", countryCode)
                bundle.putString("Language", language.toLowerCase(Locale.ROOT))
                FirebaseAnalytics.getInstance(this@Splash)
                        .logEvent("Login", bundle)
                checkUpdate()
            }

            override fun onCountryFailed() {
                // Without a country, matchId needs both a supported timezone offset and a
                // supported device language.
                matchId = isTimezoneSupported() &&
                        AppConfig.instance.supportLanguages.contains(language.toLowerCase(Locale.ROOT))
                checked = true

                Bundle().apply {
                    putString("Result", matchId.toString())
                    // Integer division truncates here: a +5:30 offset (19,800,000 ms) logs "5",
                    // while isTimezoneSupported compares the float 5.5.
                    putString("TimeZone", (timeZone.rawOffset / (60 * 60 * 1000)).toString())
                    putString("Language", language.toLowerCase(Locale.ROOT))
                    FirebaseAnalytics.getInstance(this@Splash)
                            .logEvent("Login", this)
                }
                checkUpdate()
            }
        }).check()
    }

    private val timeZone: TimeZone
        get() {
            return Calendar.getInstance().timeZone
        }

    private val language: String
        get() = Locale.getDefault().language

    private fun goMain() {
        Logger.log("SPLASH", "goMain")
        val intent = Intent(this@Splash, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK clears the task, so Back from MainActivity does not
        // return to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun goMainWithAds() {
        val conf = AppConfig.instance
        // The ad is tried only when splash ads are enabled, the checks ran and matched, and the
        // user is not vip. Every other case opens MainActivity at once.
        if (conf.isShowAdSplash && checked && matchId && !vip) {
            val ad = SplashAd(this)
            ad.setAdUnitId(conf.adSplash)
            ad.setListener(object : AdListener {
                override fun onAdClicked() {
                }

                override fun onAdLoaded() {
                    if (ActivityUtils.isActive(this@Splash)) {
                        // Interrupts the timer so its callback does not call goMain while the ad
                        // is showing. Nothing happens if the activity is no longer active.
                        mainDelay.interrupt()
                        ad.show()
                    }
                }

                override fun onAdFailed() {
                    goMain()
                }

                override fun onAdShowed() {
                }

                override fun onAdClosed() {
                    // Asks AdPreloader to load before leaving for MainActivity.
                    AdPreloader.get(this@Splash).load()
                    goMain()
                }
            })
            ad.load()
            // The timer starts right after the load request, so mainDelay's callback is the path
            // to goMain when no ad callback leads there.
            mainDelay.start()
            Logger.log("SPLASH", "goMainWithAds ${Looper.myLooper() == Looper.getMainLooper()}")
        } else {
            goMain()
        }
    }


    /**
     * clearOldData runs before Initializer starts. An earlier checked && matchId result skips both
     * the version fetch and the location lookup. Otherwise isCheckVersion picks between fetching
     * the store version and going straight to location.
     */
    private fun initApp() {
        val conf = AppConfig.instance
        conf.init(this) {
        }
        clearOldData()
        Initializer.get(this).start()

        if (checked && matchId) {
            checkUpdate()
        } else if (!conf.isCheckVersion) {
            checkLocation()
        } else {
            fetchVersionAndCheck()
        }
    }

    /**
     * True when an update is forced or the configured minimum supported version is above 110. This
     * turns the dialog's second button into an exit.
     */
    private fun isBlockedByVersion(): Boolean {
        val conf = AppConfig.instance
        return conf.isForceUpdate || 110 < conf.minVersionSupport
    }

    private fun isTimezoneSupported(): Boolean {
        // rawOffset is in milliseconds and excludes daylight saving. Dividing as Float keeps
        // half-hour zones, e.g. 19,800,000 / 3,600,000 = 5.5.
        val timeZoneOffset = timeZone.rawOffset.toFloat() / (60 * 60 * 1000)
        return AppConfig.instance.supportTimezones.contains(timeZoneOffset)
    }

    private fun openPlayStore() {
        val appPackageName = AppConfig.instance.packageName
        try {
            startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    private fun selectSource() {
        val c = Observable.create<AnimeSource> {
            if (NetworkChecker.instance.isConnected(this)) {
                val start = System.currentTimeMillis()
                val conf = AppConfig.instance
                val sources: MutableList<AnimeSource> = AnimeSourceKt.getAnimeSourceHaveUI().toMutableList()
                Log.wtf("Splash", sources.toString())
                // valueOf throws for a name with no matching AnimeSource constant; the error handler
                // then takes the manually configured source.
                val configMainSource = AnimeSource.valueOf(conf.sourceAnime
                        .toUpperCase(Locale.ROOT))
                Log.wtf("Splash", configMainSource.name)
                // Moving the configured source to the front makes it the first probed.
                // Remove-then-add also inserts it when it was not among the UI sources, without
                // creating a duplicate when it was.
                sources.remove(configMainSource)
                sources.add(0, configMainSource)
                Log.wtf("Splash", sources.toString())
                it.onNext(findReachableSource(sources))
            } else {
                // When offline, no probing happens and the manually configured source is emitted.
                it.onNext(animeSourceManualConfig)
            }
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.wtf("Splash", "${it.name} ${AppConfig.instance.sourceAnime}")
                    // Both the success and error handlers store a source and call goMainWithAds,
                    // so the launch proceeds either way.
                    setAnimeSource(it)
                    goMainWithAds()
                }, {
                    Logger.logError(Exception(it))
                    setAnimeSource(animeSourceManualConfig)
                    goMainWithAds()
                })
        disposables.add(c)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BillingManager.create(this)
        setContentView(R.layout.splash)
        initApp()
    }

    override fun onDestroy() {
        // Disposing stops pending version and source callbacks. Interrupting mainDelay keeps its
        // callback from opening MainActivity after this activity is destroyed.
        disposables.dispose()
        mainDelay.interrupt()
        super.onDestroy()
    }
}
