package xyz.bralenix.animetv.downloadmanager.wrapper

/**
 * Who downloads an episode: the system download manager, or the ADM app.
 */
enum class DownloadProvider {
    DEFAULT,
    ADM
}
