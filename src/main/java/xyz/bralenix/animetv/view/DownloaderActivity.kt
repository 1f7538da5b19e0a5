package xyz.bralenix.animetv.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import unnamed.PendingRequest
import unnamed.onPermissionResult
import unnamed.requestDownload
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.downloadmanager.DownloadManager
import xyz.bralenix.animetv.model.LinkPlay

/**
 * Downloads the episode link handed in as [EXTRA_LINK_PLAY] (named by [EXTRA_TITLE]) once the
 * storage permission is granted, then closes.
 */
open class DownloaderActivity : BaseActivity() {
    companion object {
        const val EXTRA_LINK_PLAY = "link_play"
        const val EXTRA_TITLE = "title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val linkPlay = intent.getParcelableExtra<LinkPlay>(EXTRA_LINK_PLAY)
        if (linkPlay == null) {
            finish()
        } else if (savedInstanceState == null) {
            requestDownload(this, linkPlay)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onPermissionResult(this, requestCode, grantResults)
    }

    fun startDownload(linkPlay: LinkPlay) {
        DownloadManager.download(this, linkPlay, intent.getStringExtra(EXTRA_TITLE) ?: linkPlay.label)
        Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Tells why the permission is needed before it is asked for again.
     */
    fun showRationale(request: PendingRequest) {
        MaterialDialog(this).show {
            title(R.string.title_dialog_need_permission)
            message(R.string.message_dialog_need_permission)
            cancelable(false)
            positiveButton(R.string.positive_allow_permission) { request.proceed() }
            negativeButton(R.string.cancel) { request.cancel() }
        }
    }

    /**
     * The permission was refused this time; the download is dropped.
     */
    fun onPermissionRationale() {
        Toast.makeText(this, R.string.message_dialog_need_permission, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * The permission is refused for good: only the app's settings screen can grant it.
     */
    fun onPermissionDenied() {
        MaterialDialog(this).show {
            title(R.string.title_dialog_need_permission)
            message(R.string.message_dialog_need_permission)
            positiveButton(R.string.positive_allow_permission) {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                )
            }
            negativeButton(R.string.cancel)
            onDismiss { finish() }
        }
    }
}
