package unnamed

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.view.DownloaderActivity

/**
 * A download that waits for the storage permission (see requestDownload).
 */
class PendingDownload(activity: DownloaderActivity, private val linkPlay: LinkPlay) : PendingRequest {
    private val activityRef = WeakReference(activity)

    override fun proceed() {
        // Request code 0 is the one onPermissionResult handles.
        activityRef.get()?.let { ActivityCompat.requestPermissions(it, getStoragePermissions(), 0) }
    }

    override fun cancel() {
        activityRef.get()?.finish()
    }

    override fun run() {
        activityRef.get()?.startDownload(linkPlay)
    }
}
