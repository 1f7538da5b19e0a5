package unnamed

import com.orhanobut.hawk.Hawk as Prefs
import xyz.bralenix.animetv.downloadmanager.wrapper.DownloadProvider
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.model.AnimeSourceKt.getDefaultSourceSearch

fun setChecked(value : Boolean){
    Prefs.put("checked",value)
}
fun getChecked() : Boolean  {
    return   Prefs.get("checked", false) as Boolean;
}
fun setMatchId(value : Boolean){
    Prefs.put("match_id",value)
}
fun getMatchId() : Boolean  {
    return   Prefs.get("match_id", false) as Boolean;
}
fun setVip(value : Boolean){
    Prefs.put("vip",value)
}
fun getVip() : Boolean  {
    return Prefs.get("vip", false) as Boolean
}
fun setShowOneTimeOffer(showOneTimeOffer : Boolean) {
    Prefs.put("show_one_time_offer", showOneTimeOffer)
}

fun getShowOneTimeOffer(): Boolean {
    return Prefs.get("show_one_time_offer", false) as Boolean
}

fun setEmailSyncGoogleDrive(email : String) {
    Prefs.put("email_sync_google_drive", email)
}

fun getEmailSyncGoogleDrive(): String {
    return Prefs.get("email_sync_google_drive", "") as String
}
fun setLastTimeShowStartAppAd() {
    Prefs.put("last_time_show_start_app_ad", System.currentTimeMillis())
}

fun getLastTimeShowStartAppAd(): Long {
    return Prefs.get("last_time_show_start_app_ad", 0L) as Long
}

fun setCurrentPackageVip(currentPackage : String) {
    Prefs.put("current_package_vip", currentPackage)
}

fun getCurrentPackageVip(): String {
    return Prefs.get("current_package_vip", "") as String
}

fun setNumberLaunchApp(i : Int) {
    Prefs.put("number_launch_app", i)
}

fun getNumberLaunchApp(): Int {
    return Prefs.get("number_launch_app", 0) as Int
}

fun setUiMode(uiMode : Int) {
    Prefs.put("ui_mode", uiMode)
}

fun getUiMode(): Int {
    return Prefs.get("ui_mode", 1) as Int
}

fun setCountry(country : String) {
    Prefs.put("country", country)
}

fun getCountry(): String {
    return Prefs.get("country", "VN") as String
}

fun setDownloader(downloader : DownloadProvider) {
    Prefs.put("downloader", downloader)
}

fun getDownloader(): DownloadProvider {
    return Prefs.get("downloader", DownloadProvider.DEFAULT) as DownloadProvider
}

fun setLastSyncId(syncId : String) {
    Prefs.put("last_sync_id", syncId)
}

fun getVipPackage(): String {
    return Prefs.get("current_package_vip", "") as String
}


fun setLastUsedApp() {
    Prefs.put("last_used_app", System.currentTimeMillis())
}

fun getLastUsedApp(): Long {
    return Prefs.get("last_used_app", 0L) as Long
}
fun setSectionPlayer() {
    Prefs.put("section_player", System.currentTimeMillis())
}
fun clearSectionPlayer() {
    Prefs.delete("section_player")
}
fun getSectionPlayerElapsed(): Long {
    val curTime = System.currentTimeMillis()
    val last = Prefs.get("section_player", 0L) as Long
    return curTime - last
}

fun setAnimeSource(animeSource : AnimeSource) {
    Prefs.put("anime_source", animeSource)
}

fun getAnimeSource2(): AnimeSource {
    return Prefs.get("anime_source", AnimeSource.ANIMEHAY) as AnimeSource
}


fun getAnimeSourceManualConfig(): AnimeSource {
    return Prefs.get("anime_source_manual_config", getAnimeSource2()) as AnimeSource
}

fun setAnimeSourceManualConfig(animeSource : AnimeSource) {
    Prefs.put("anime_source_manual_config", animeSource)
}
fun setIgnoreSourcesPlay(sources : List<String>) {
    Prefs.put("ignore_sources_play", sources)
}
fun getIgnoreSourcesPlay(): List<String> {
    return Prefs.get("ignore_sources_play", emptyList<String>()) as List<String>
}

fun setSourceSearch(sources : List<AnimeSource>) {
    Prefs.put("source_search", sources)
}

fun getSourceSearch(): List<AnimeSource> {
    return Prefs.get("source_search", getDefaultSourceSearch()) as List<AnimeSource>
}

fun setCacheVersion(version: Int) {
    Prefs.put("cache_version", version)
}

fun getCacheVersion() : Int {
    return Prefs.get("cache_version", 0) as Int
}

// Property forms of the functions above, for the callers that read and write them as properties.
var checked: Boolean @JvmName("checked") get() = getChecked(); @JvmName("checked") set(v) = setChecked(v)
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
