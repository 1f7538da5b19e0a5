package unnamed

import android.app.Activity
import android.content.Intent
import xyz.bralenix.animetv.databackupservice.SyncGoogleDriveService

/**
 * Starts a backup of the app's data to the Google Drive account chosen for sync.
 */
class SyncHelper private constructor(private val activity: Activity?) {
    companion object {
        fun forActivity(activity: Activity?) = SyncHelper(activity)
    }

    fun syncNow() {
        val context = activity ?: return
        context.startService(
            Intent(context, SyncGoogleDriveService::class.java)
                .setAction(SyncGoogleDriveService.ACTION_SYNC_TO_GOOGLE_DRIVE)
        )
    }
}
