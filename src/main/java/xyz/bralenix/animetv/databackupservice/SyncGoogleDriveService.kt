package xyz.bralenix.animetv.databackupservice

import android.app.IntentService
import android.content.Intent
import com.google.drive.Drive
import unnamed.Logger
import unnamed.emailSyncGoogleDrive
import unnamed.setLastSyncId
import xyz.bralenix.animetv.view.BaseActivity

/**
 * Copies the app's databases (favourites, history, positions) between this device and the
 * Google Drive of the account chosen for sync: [ACTION_SYNC_FROM_GOOGLE_DRIVE] restores them,
 * [ACTION_SYNC_TO_GOOGLE_DRIVE] backs them up.
 */
class SyncGoogleDriveService : IntentService("SyncGoogleDriveService") {
    companion object {
        const val ACTION_SYNC_FROM_GOOGLE_DRIVE = "xyz.bralenix.animetv.action.SYNC_FROM_GOOGLE_DRIVE"
        const val ACTION_SYNC_TO_GOOGLE_DRIVE = "xyz.bralenix.animetv.action.SYNC_TO_GOOGLE_DRIVE"
        private const val TAG = "SyncGoogleDriveService"
    }

    override fun onHandleIntent(intent: Intent?) {
        BaseActivity.initPrefs(this)
        val account = emailSyncGoogleDrive
        if (account.isEmpty()) return
        val drive = Drive(account)
        try {
            when (intent?.action) {
                ACTION_SYNC_FROM_GOOGLE_DRIVE -> drive.list().forEach { drive.download(it, getDatabasePath(it)) }
                ACTION_SYNC_TO_GOOGLE_DRIVE -> databaseList()
                    // Journals belong to an open database and are not copied.
                    .filter { !it.endsWith("-journal") && !it.endsWith("-wal") && !it.endsWith("-shm") }
                    .forEach { setLastSyncId(drive.upload(it, getDatabasePath(it))) }
            }
        } catch (e: Exception) {
            Logger.log(TAG, e.toString())
        }
    }
}
