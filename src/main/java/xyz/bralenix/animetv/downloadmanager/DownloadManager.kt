/*
 * Sends a LinkPlay to the provider stored in the downloader setting: the system download manager
 * for DEFAULT or the ADM app. changeProvider lets the user replace that setting in a single-choice
 * dialog, and enqueue builds the system request from the link's headers and the user's network and
 * charging preferences.
 */
package xyz.bralenix.animetv.downloadmanager

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import java.io.File
import unnamed.DownloadPathHelper
import unnamed.downloader
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.downloadmanager.wrapper.ADM
import xyz.bralenix.animetv.downloadmanager.wrapper.DownloadProvider
import xyz.bralenix.animetv.model.LinkPlay
import android.app.DownloadManager as SystemDownloadManager

/**
 * Downloads through the provider picked in the settings.
 */
object DownloadManager {
    /**
     * Lets the user pick the provider; [onChanged] runs after a new one is stored.
     */
    fun changeProvider(context: Context, onChanged: () -> Unit) {
        val providers = DownloadProvider.values()
        MaterialDialog(context).show {
            title(R.string.change_download_provider)
            // The stored provider is preselected, and the chosen index maps back into the same
            // providers array.
            listItemsSingleChoice(
                items = providers.map { it.toString() },
                initialSelection = providers.indexOf(downloader)
            ) { _, index, _ ->
                downloader = providers[index]
                onChanged()
            }
            positiveButton(R.string.ok)
            negativeButton(R.string.cancel)
        }
    }

    fun download(context: Context, linkPlay: LinkPlay, title: String) {
        // DEFAULT queues in the system download manager; ADM hands the link to the external app
        // instead.
        when (downloader) {
            DownloadProvider.DEFAULT -> enqueue(context, linkPlay, title)
            DownloadProvider.ADM -> ADM(context).download(linkPlay, title)
        }
    }

    /**
     * Queues the link in the system download manager, into the download folder, with the
     * link's headers and the Wi-Fi and charging settings. Returns the download id.
     */
    fun enqueue(context: Context, linkPlay: LinkPlay, title: String): Long {
        // mkdirs creates the folder when missing; its result is ignored, so an existing folder is
        // fine.
        val folder = File(DownloadPathHelper.defaultPath(context)).also { it.mkdirs() }
        // Characters not allowed in file names become underscores, e.g. "Ep 1: Start?" with type
        // "mp4" gives "Ep 1_ Start_.mp4".
        val fileName = title.replace(Regex("[\\\\/:*?\"<>|]"), "_") + "." + linkPlay.type
        val request = SystemDownloadManager.Request(Uri.parse(linkPlay.link))
            .setTitle(title)
            .setDescription(linkPlay.label)
            .setDestinationUri(Uri.fromFile(File(folder, fileName)))
            .setNotificationVisibility(SystemDownloadManager.Request.VISIBILITY_VISIBLE)
        // Custom headers come last in the map sum, so they replace a standard header of the same
        // name.
        val headers = mapOf(
            "Referer" to linkPlay.referer,
            "Cookie" to linkPlay.cookie,
            "Origin" to linkPlay.origin,
            "User-Agent" to linkPlay.userAgent
        ) + linkPlay.customHeaders.orEmpty()
        // Empty values are dropped, so no blank header is sent.
        headers.filterValues { it.isNotEmpty() }.forEach { (name, value) -> request.addRequestHeader(name, value) }

        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // Wi-Fi only also rules out metered networks.
        if (settings.getBoolean("only_download_over_wifi", false)) {
            request.setAllowedNetworkTypes(SystemDownloadManager.Request.NETWORK_WIFI)
            request.setAllowedOverMetered(false)
        }
        // setRequiresCharging exists from API 24 (N) on, so older devices ignore this setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && settings.getBoolean("require_charging_when_download", false)) {
            request.setRequiresCharging(true)
        }
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as SystemDownloadManager
        // The returned id identifies this download in the system manager.
        return manager.enqueue(request)
    }
}
