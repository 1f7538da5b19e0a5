/*
 * Keeps the app's settings in Hawk storage and serves them through typed getters, each with its
 * own fallback when the key is missing. init seeds storage once from the bundled "config" asset,
 * then always asks the remote endpoint, and every top-level key of either JSON object overwrites
 * the stored value of the same name. The remote fetch runs on an io thread, its result is applied
 * on the main thread, and the caller's onDone runs after success or failure. The getters read
 * storage on each call, so they show remote values only once that callback has applied them.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import com.orhanobut.hawk.Hawk
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import xyz.bralenix.animetv.model.AnimeSource
import java.io.InputStream
import java.util.Scanner

object AppConfig {
    val instance: AppConfig get() = this

    /**
     * Every failure, including a null body hitting the !! below, is caught, logged and passed on
     * as the stream's error, so the subscriber's error handler still runs onDone.
     */
    private fun fetchRemoteConfig(emitter: ObservableEmitter<String>) {
        try {
            val client = OkHttpClient.Builder()
                    .build()

            val request = Request.Builder().url("https://config.example/remote_config")
                    .get()
                    .build()
            // execute() blocks until the response arrives, which is why this runs on the io
            // scheduler chosen in fetchNetworkConfig.
            val response = client.newCall(request).execute()
            emitter.onNext(response.body?.string()!!)
        } catch (e: java.lang.Exception) {
            Logger.logError(e)
            emitter.tryOnError(e)
        }

        // After an error, the emitter drops this onComplete, so the stream ends exactly once
        // either way.
        emitter.onComplete()
    }

    private fun onFetchSuccess(onDone: (() -> Unit)?, config: String) {
        // Settings are stored before onDone so that the caller reads the new values.
        applyJsonConfig(config)
        Logger.log("AppConfig", config)
        onDone?.invoke()
    }

    /**
     * Errors arrive here from the request itself and from downstream of the emitter, such as a
     * throw inside the success callback.
     */
    private fun handleFetchError(onDone: (() -> Unit)?, error: Throwable) {
        Logger.logError(java.lang.Exception(error))
        onDone?.invoke()
    }

    val sourceAnime: String get() {
        return Hawk.get("source_anime", "animehay")
    }

    fun getInitSources(): List<AnimeSource> {
        val sources: ArrayList<AnimeSource> = ArrayList()
        val listSource = Hawk.get("sources_init", "")
        // The default "" splits into one empty name, which valueOf rejects, so an unset key yields
        // an empty list; names must match the enum constants exactly, case included.
        for (source in listSource.split(",")) {
            try {
                sources.add(AnimeSource.valueOf(source))
            } catch (e: Exception) {
                // unknown source names are skipped
            }
        }
        return sources
    }

    fun getSearchSources(): List<AnimeSource> {
        val sources: ArrayList<AnimeSource> = ArrayList()
        val listSource = Hawk.get("sources_search", "")
        for (source in listSource.split(",")) {
            // Skips empty pieces, so "" or a trailing comma adds nothing.
            if (source.isNotEmpty()) {
                sources.add(AnimeSource.valueOf(source))
            }
        }
        return sources
    }

    val adSplash: String get() {
        return Hawk.get("ad_splash", "[]")
    }

    /**
     * Reads any stored key, including those written by applyJsonConfig that have no getter here.
     */
    fun getString(key: String, defValue: String = ""): String {
        return Hawk.get(key, defValue)
    }

    val supportCountries: List<String> get() {
        // An unset key gives a list holding one empty string, not an empty list.
        return Hawk.get("sp_ct", "").split(",")
    }

    val supportLanguages: List<String> get() {
        return Hawk.get("sp_l", "").split(",")
    }

    val supportTimezones: List<Float> get() {
        // Each piece is parsed on its own, e.g. "7,5.5" gives [7.0, 5.5].
        return Hawk.get("sp_t", "").split(",").map { s -> s.toFloat() }
    }

    fun getActionAdsTimeLimit(): Long {
        // Read as Number so that either an Integer or a Long stored from JSON converts, e.g. 30000
        // in the config becomes 30000L.
        return Hawk.get<Number>("time_limit_action_ads", 60_000L).toLong()
    }

    val adSplashTimeLimit: Long get() {
        return Hawk.get<Number>("time_limit_ad_splash", 3_688L).toLong()
    }

    fun init(context: Context, onDone: (() -> Unit)?) {
        // Once the flag is set, later launches skip the asset, so values fetched remotely are not
        // reset by it.
        val initFromLocal = Hawk.get("initial_local", false)
        if (!initFromLocal) {
            // The flag is written only after the asset loads, so if reading or parsing it throws,
            // the next launch tries the asset again.
            loadLocalConfig(context)
            Hawk.put("initial_local", true)
            fetchNetworkConfig(onDone)
        } else {
            fetchNetworkConfig(onDone)
        }
    }

    fun applyJsonConfig(configStr: String) {
        // Throws JSONException unless the text is a JSON object; keys absent from it keep their
        // stored values.
        val json = JSONObject(configStr)
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            Hawk.put(key, json.get(key))
        }
    }

    fun loadLocalConfig(context: Context) {
        Logger.log("AppConfig", "initFromLocal")
        // use closes the asset stream even when parsing throws.
        context.assets.open("config").use { applyJsonConfig(readStream(it)) }
    }

    @SuppressLint("CheckResult")
    fun fetchNetworkConfig(onDone: (() -> Unit)? = null) {
        Logger.log("AppConfig", "initFromNetwork")

        // The blocking fetch runs on an io thread while the result and onDone are delivered on the
        // main thread. The returned Disposable is dropped, which the lint suppression above
        // allows, so the request can't be cancelled from here.
        Observable.create(ObservableOnSubscribe { emitter: ObservableEmitter<String> ->
            fetchRemoteConfig(emitter)
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onFetchSuccess(onDone, it) }, { handleFetchError(onDone, it) })
    }

    fun isAccEnabled(): Boolean {
        return Hawk.get("enable_acc", false)
    }

    fun isPayEnabled(): Boolean {
        return Hawk.get("enable_pay", false)
    }

    fun isLotusEnabled(): Boolean {
        return Hawk.get("enable_lotus", false)
    }
    /**
     * A property getter named isLotusEnabled would have the same JVM signature as the function
     * above, so JvmName renames it; both read the same key.
     */
    val isLotusEnabled: Boolean @JvmName("isLotusEnabledValue") get() = isLotusEnabled()

    val isForceUpdate: Boolean get() {
        return Hawk.get("force_update", false)
    }

    val isCheckVersion: Boolean get() {
        return Hawk.get("check_version", true)
    }

    val isNotifyNewVersion: Boolean get() {
        return Hawk.get("notify_new_version", true)
    }

    fun isShowAdWhenEndPlay(): Boolean {
        return Hawk.get("show_ad_when_end_play", true)
    }

    fun isShowAdAtStartApp(): Boolean {
        return Hawk.get("show_ad_at_start_app", false)
    }

    // "\\A" as delimiter reads the whole stream as a single token
    fun readStream(inputStream: InputStream): String {
        val s = Scanner(inputStream).useDelimiter("\\A")
        // An empty stream has no token, so the result is "" rather than an exception, and
        // loadLocalConfig then fails inside JSONObject.
        return if (s.hasNext()) s.next() else ""
    }

    val isShowAdSplash: Boolean get() {
        return Hawk.get("show_ad_splash", false)
    }

    fun isShowAdsChangeTab(): Boolean {
        return Hawk.get("show_ads_change_tab", false)
    }

    fun isShowAdsClickCategory(): Boolean {
        return Hawk.get("show_ads_click_category", false)
    }

    fun getAdConfigEndPlay(): String {
        return Hawk.get("ad_config_end_play", "[]")
    }

    fun isShowAdWhenDownload(): Boolean {
        return Hawk.get("show_ad_when_download", true)
    }

    fun getAdConfigStartApp(): String {
        return Hawk.get("ad_config_start_app", "[]")
    }

    fun isShowAdsGoDetail(): Boolean {
        return Hawk.get("show_ads_go_detail", false)
    }

    fun getAllPackVip(): String {
        return Hawk.get("all_pack_vip", "[]")
    }

    fun isShowBannerInBottomEpisodes(): Boolean {
        return Hawk.get("show_banner_in_bottom_episodes", false)
    }

    fun getBannerConfigDetail(): String {
        return Hawk.get("banner_config_detail", "[]")
    }

    fun isShowBannerInDetail(): Boolean {
        return Hawk.get("show_banner_in_detail", true)
    }

    fun getBannerConfigPlayer(): String {
        return Hawk.get("banner_config_player", "[]")
    }

    fun isShowBannerInPlayer(): Boolean {
        return Hawk.get("show_banner_in_player", true)
    }

    fun getBannerConfigSearch(): String {
        return Hawk.get("banner_search", "[]")
    }

    fun isShowBannerInSearch(): Boolean {
        return Hawk.get("show_banner_in_search", true)
    }

    fun getBillingKey(): String {
        return Hawk.get("billing_key", "")
    }

    fun isShowNativeInDetail(): Boolean {
        return Hawk.get("show_native_in_detail", false)
    }

    val currentVersion: Int get() {
        return Hawk.get("current_version", 1)
    }

    fun setString(key: String, value: String) {
        // Overwrites the stored value, which a later applyJsonConfig with the same key replaces
        // again.
        Hawk.put(key, value)
    }

    fun getDefaultSourceSearch(): Int {
        return Hawk.get("source_search_default", 0)
    }

    fun getExcludeSources(): List<AnimeSource> {
        // Unlike getInitSources, rejected names, including the empty one from an unset key, print
        // a stack trace before being skipped.
        val listStr = Hawk.get("exclude_sources", "")
        val strings = listStr.split(",")
        val list = ArrayList<AnimeSource>()

        for (pString in strings) {
            try {
                list.add(AnimeSource.valueOf(pString))
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return list
    }

    val feedbackEmail: String get() {
        return Hawk.get("feedback_email", "")
    }

    fun getIronsourceId(): String {
        return Hawk.get("ironsource_id", "YOUR_IRONSOURCE_APP_KEY")
    }

    fun getMediationBidding(): String {
        return Hawk.get("mediation_bidding", "max")
    }

    val updateMessage: String get() {
        return Hawk.get("message_notify_update", "Have new version. Update now ?")
    }

    val minVersionSupport: Int get() {
        return Hawk.get("min_version_support", 1)
    }

    fun getNativeAds(): String {
        return Hawk.get("native_ads", "[]")
    }

    fun getPackDiscount(): String {
        return Hawk.get("pack_discount", "{}")
    }

    val packageName: String get() {
        return Hawk.get("package_name", "com.example.viewer")
    }

    val packageVip: String get() {
        return Hawk.get("package_vip", "[]")
    }

    fun getPacksDonate(): String {
        return Hawk.get("packs_donate", "[]")
    }

    fun getPangleId(): String {
        return Hawk.get("pangle_id", "YOUR_PANGLE_APP_ID")
    }

    fun getStartAdAfterLaunches(): Int {
        return Hawk.get("show_start_ad_after_number_launch", 1)
    }

    // The configured URL of a source, under its lowercased name; "" uses the built-in URL.
    fun getSourceUrl(name: String): String {
        return Hawk.get(name, "")
    }

    // Base64 of the game list page's URL.
    fun getGamelist(): String {
        return Hawk.get("game_list", "")
    }

    // Counts the store links opened from the game center.
    fun onStoreLinkOpened() {
        // Read-modify-write starting from 0, so the first call stores 1.
        Hawk.put("store_link_opened", Hawk.get("store_link_opened", 0) + 1)
    }

    fun getBannerId(): String {
        return Hawk.get("banner_id", "")
    }
}
