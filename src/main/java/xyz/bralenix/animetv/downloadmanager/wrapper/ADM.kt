/*
 * Finds an installed ADM package, checking the paid one first, and sends it a view intent for the
 * link; with neither installed it opens the store page instead.
 */
package xyz.bralenix.animetv.downloadmanager.wrapper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import xyz.bralenix.animetv.model.LinkPlay

/**
 * Hands downloads to the ADM (Advanced Download Manager) app.
 */
class ADM(private val context: Context) {
    companion object {
        private val PACKAGES = listOf("com.dv.adm.pay", "com.dv.adm")
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * counts as absent.
     */
    private fun installedPackage(): String? = PACKAGES.firstOrNull {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isAvailable(): Boolean = installedPackage() != null

    /**
     * Opens ADM's store page so that it can be installed.
     */
    fun initialize() {
        // The store page is for the free package, the last in the list.
        val id = PACKAGES.last()
        try {
            start(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            start(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }

    fun download(linkPlay: LinkPlay, title: String) {
        // When no package is installed, download returns after initialize, so no view intent is
        // sent.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(linkPlay.link), "video/*")
            .setPackage(installedPackage() ?: return initialize())
            .putExtra(Intent.EXTRA_TITLE, title)
        start(intent)
    }

    private fun start(intent: Intent) {
        // NEW_TASK lets a context that is not an activity start the activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
