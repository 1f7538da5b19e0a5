package xyz.bralenix.animetv.view

import android.os.Bundle
import com.google.drive.Drive
import unnamed.emailSyncGoogleDrive

/**
 * Picks the Google account whose Drive the app syncs with: RESULT_OK with the account stored in
 * emailSyncGoogleDrive, or RESULT_CANCELED when no Google account is signed in.
 */
class GoogleLoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = Drive.getSignedInAccount()
        if (account == null) {
            setResult(RESULT_CANCELED)
        } else {
            emailSyncGoogleDrive = account
            setResult(RESULT_OK)
        }
        finish()
    }
}
