/*
 * Stores app settings in Hawk as top-level getter and setter pairs. Each pair shares one string
 * key and returns its default while the key is absent. Some keys overlap: getVipPackage reads the
 * same key as getCurrentPackageVip, and the manual source setting falls back to the current anime
 * source. The var properties at the end only delegate to these functions, with @JvmName giving
 * Java callers plain accessor names.
 */
package unnamed

import com.orhanobut.hawk.Hawk
import xyz.bralenix.animetv.downloadmanager.wrapper.DownloadProvider
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.AnimeSourceKt.getDefaultSourceSearch

fun setChecked(value : Boolean){
    Hawk.put("checked",value)
}
fun getChecked() : Boolean  {
    // The cast expects a Boolean under this key; a stored value of another type fails the cast.
    return   Hawk.get("checked", false) as Boolean;
}
fun setMatchId(value : Boolean){
    Hawk.put("match_id",value)
}
fun getMatchId() : Boolean  {
    return   Hawk.get("match_id", false) as Boolean;
}
fun setVip(value : Boolean){
    Hawk.put("vip",value)
}
fun getVip() : Boolean  {
    return Hawk.get("vip", false) as Boolean
}
fun setShowOneTimeOffer(showOneTimeOffer : Boolean) {
    Hawk.put("show_one_time_offer", showOneTimeOffer)
}

fun getShowOneTimeOffer(): Boolean {
    return Hawk.get("show_one_time_offer", false) as Boolean
}

fun setEmailSyncGoogleDrive(email : String) {
    Hawk.put("email_sync_google_drive", email)
}

fun getEmailSyncGoogleDrive(): String {
    return Hawk.get("email_sync_google_drive", "")
}
/**
 * Saves the current time in milliseconds; the getter returns 0 until this runs.
 */
fun setLastTimeShowStartAppAd() {
    Hawk.put("last_time_show_start_app_ad", System.currentTimeMillis())
}

fun getLastTimeShowStartAppAd(): Long {
    return Hawk.get("last_time_show_start_app_ad", 0L) as Long
}

fun setCurrentPackageVip(currentPackage : String) {
    Hawk.put("current_package_vip", currentPackage)
}

fun getCurrentPackageVip(): String {
    return Hawk.get("current_package_vip", "") as String
}

fun setNumberLaunchApp(i : Int) {
    Hawk.put("number_launch_app", i)
}

fun getNumberLaunchApp(): Int {
    // Returns 0 before any launch count is saved.
    return Hawk.get("number_launch_app", 0) as Int
}

fun setUiMode(uiMode : Int) {
    Hawk.put("ui_mode", uiMode)
}

fun getUiMode(): Int {
    // Defaults to 1 while nothing is saved.
    return Hawk.get("ui_mode", 1)
}

fun setCountry(country : String) {
    Hawk.put("country", country)
}

fun getCountry(): String {
    return Hawk.get("country", "VN")
}

fun setDownloader(downloader : DownloadProvider) {
    Hawk.put("downloader", downloader)
}

fun getDownloader(): DownloadProvider {
    // Returns DownloadProvider.DEFAULT until a downloader is saved.
    return Hawk.get("downloader", DownloadProvider.DEFAULT)
}

fun setLastSyncId(syncId : String) {
    Hawk.put("last_sync_id", syncId)
}

/**
 * Uses the same key as getCurrentPackageVip, so both always return the same value.
 */
fun getVipPackage(): String {
    return Hawk.get("current_package_vip", "") as String
}


fun setLastUsedApp() {
    Hawk.put("last_used_app", System.currentTimeMillis())
}

fun getLastUsedApp(): Long {
    return Hawk.get("last_used_app", 0L)
}
/**
 * Marks the start time that getSectionPlayerElapsed measures from.
 */
fun setSectionPlayer() {
    Hawk.put("section_player", System.currentTimeMillis())
}
fun clearSectionPlayer() {
    Hawk.delete("section_player")
}
/**
 * Without a saved start (never set, or cleared), last is 0, so the result is all the milliseconds
 * since the epoch instead of a short span.
 */
fun getSectionPlayerElapsed(): Long {
    val curTime = System.currentTimeMillis()
    val last: Long = Hawk.get("section_player", 0L)
    return curTime - last
}

fun setAnimeSource(animeSource : AnimeSource) {
    Hawk.put("anime_source", animeSource)
}

fun getAnimeSource(): AnimeSource {
    // Returns ANIMEHAY until a source is saved.
    return Hawk.get("anime_source", AnimeSource.ANIMEHAY)
}


fun getAnimeSourceManualConfig(): AnimeSource {
    // Until a manual choice is saved, this follows getAnimeSource at each call.
    return Hawk.get("anime_source_manual_config", getAnimeSource())
}

fun setAnimeSourceManualConfig(animeSource : AnimeSource) {
    Hawk.put("anime_source_manual_config", animeSource)
}
fun setIgnoreSourcesPlay(sources : List<String>) {
    Hawk.put("ignore_sources_play", sources)
}
fun getIgnoreSourcesPlay(): List<String> {
    // Returns an empty list until a list is saved.
    return Hawk.get("ignore_sources_play", emptyList<String>())
}

fun setSourceSearch(sources : List<AnimeSource>) {
    Hawk.put("source_search", sources)
}

fun getSourceSearch(): List<AnimeSource> {
    // The default comes from getDefaultSourceSearch, which is evaluated on every call, even when a
    // list is saved.
    return Hawk.get("source_search", getDefaultSourceSearch())
}

fun setCacheVersion(version: Int) {
    Hawk.put("cache_version", version)
}

fun getCacheVersion() : Int {
    return Hawk.get("cache_version", 0)
}

// Property forms of the functions above, for the callers that read and write them as properties.
var checked: Boolean @JvmName("checked") get() = getChecked(); @JvmName("checked") set(v) = setChecked(v)
/**
 * Each access goes straight to Hawk; the properties hold no value of their own.
 */
var matchId: Boolean @JvmName("matchId") get() = getMatchId(); @JvmName("matchId") set(v) = setMatchId(v)
var vip: Boolean @JvmName("vip") get() = getVip(); @JvmName("vip") set(v) = setVip(v)
var country: String @JvmName("country") get() = getCountry(); @JvmName("country") set(v) = setCountry(v)
var cacheVersion: Int @JvmName("cacheVersion") get() = getCacheVersion(); @JvmName("cacheVersion") set(v) = setCacheVersion(v)
var currentPackageVip: String @JvmName("currentPackageVip") get() = getCurrentPackageVip(); @JvmName("currentPackageVip") set(v) = setCurrentPackageVip(v)
var showOneTimeOffer: Boolean @JvmName("showOneTimeOffer") get() = getShowOneTimeOffer(); @JvmName("showOneTimeOffer") set(v) = setShowOneTimeOffer(v)
var uiMode: Int @JvmName("uiMode") get() = getUiMode(); @JvmName("uiMode") set(v) = setUiMode(v)
var downloader: DownloadProvider @JvmName("downloader") get() = getDownloader(); @JvmName("downloader") set(v) = setDownloader(v)
var emailSyncGoogleDrive: String @JvmName("emailSyncGoogleDrive") get() = getEmailSyncGoogleDrive(); @JvmName("emailSyncGoogleDrive") set(v) = setEmailSyncGoogleDrive(v)
var ignoreSourcesPlay: List<String> @JvmName("ignoreSourcesPlay") get() = getIgnoreSourcesPlay(); @JvmName("ignoreSourcesPlay") set(v) = setIgnoreSourcesPlay(v)
var animeSourceManualConfig: AnimeSource @JvmName("animeSourceManualConfig") get() = getAnimeSourceManualConfig(); @JvmName("animeSourceManualConfig") set(v) = setAnimeSourceManualConfig(v)
