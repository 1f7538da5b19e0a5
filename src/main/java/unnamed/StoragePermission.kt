/*
 * Gates downloads behind the write-storage permission, using request code 0. requestDownload
 * starts the download at once when the permission is granted. Otherwise it parks a PendingDownload
 * in the file-level pendingAction and either shows a rationale or asks the system. The parked
 * action runs only when onPermissionResult gets code 0 with granted results; on refusal it reports
 * rationale or denial, and it clears the action for code 0 while ignoring other codes. A second
 * request before the result replaces the first.
 */
package unnamed

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils.hasSelfPermissions
import permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale
import permissions.dispatcher.PermissionUtils.verifyPermissions
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.view.DownloaderActivity

private var pendingAction: PendingRequest? = null

private val STORAGE_PERMISSIONS = arrayOf(WRITE_EXTERNAL_STORAGE)

fun getStoragePermissions() = STORAGE_PERMISSIONS

fun requestDownload(activity: DownloaderActivity, linkPlay: LinkPlay) {
    if (hasSelfPermissions(activity, *STORAGE_PERMISSIONS)) {
        activity.startDownload(linkPlay)
    } else {
        pendingAction = PendingDownload(activity, linkPlay)

        if (shouldShowRequestPermissionRationale(activity, *STORAGE_PERMISSIONS)) {
            pendingAction?.let { activity.showRationale(it) }
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 0)
        }
    }
}

fun onPermissionResult(activity: DownloaderActivity, requestCode: Int, grantResults: IntArray) {
    if (requestCode == 0) {
        if (verifyPermissions(*grantResults)) {
            pendingAction?.run()
        } else {
            if (shouldShowRequestPermissionRationale(activity, *STORAGE_PERMISSIONS)) {
                activity.onPermissionRationale()
            } else {
                activity.onPermissionDenied()
            }
        }
        pendingAction = null
    }
}
