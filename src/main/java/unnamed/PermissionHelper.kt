/*
 * Routes the storage-write permission for SettingsFragment and DownloadManagerFragment through two
 * shared steps: withWritePermission before the action and onResult after the system dialog. Each
 * public method only maps the fragment's own callbacks onto the granted, rationale, denied and
 * never-ask-again cases. In the rationale case the fragment gets a PermissionRequest: its proceed
 * asks the system again and its cancel reports denial. Results with any other request code are
 * ignored, so both fragments must forward their permission results here.
 */
package unnamed

import androidx.fragment.app.Fragment
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils.hasSelfPermissions
import permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale
import permissions.dispatcher.PermissionUtils.verifyPermissions
import xyz.bralenix.animetv.view.home.DownloadManagerFragment
import xyz.bralenix.animetv.view.home.SettingsFragment

/**
 * The write-permission flow of the settings and download screens: the check before the action
 * that needs it, and the result that runs the action or shows the denied or never-ask-again
 * dialog.
 */
object PermissionHelper {
    /**
     * The request code that both requestPermissions calls use and that onResult accepts.
     */
    private const val REQUEST_WRITE = 1

    fun checkWritePermission(target: SettingsFragment) {
        withWritePermission(target, { target.showDownloadPathDialog() }, { target.proceedWithPermissionRequest(it) }, { target.onWriteDenied() })
    }

    fun requestWritePermission(target: DownloadManagerFragment) {
        withWritePermission(target, { target.onPermissionGranted() }, { target.runPermissionRequest(it) }, { target.onDeniedWritePermission() })
    }

    fun onRequestPermissionsResult(target: SettingsFragment, requestCode: Int, grantResults: IntArray) {
        onResult(target, requestCode, grantResults, { target.showDownloadPathDialog() }, { target.onWriteDenied() }, { target.onWriteNeverAskAgain() })
    }

    fun onRequestPermissionsResult(target: DownloadManagerFragment, requestCode: Int, grantResults: IntArray) {
        onResult(target, requestCode, grantResults, { target.onPermissionGranted() }, { target.onDeniedWritePermission() }, { target.onNeverAskAgainWritePermission() })
    }

    private fun withWritePermission(
        target: Fragment,
        granted: () -> Unit,
        rationale: (PermissionRequest) -> Unit,
        denied: () -> Unit
    ) {
        val permissions = getStoragePermissions()
        // Order matters: a permission already granted runs the action at once, a needed rationale
        // waits for the fragment, and otherwise the system dialog opens directly.
        when {
            hasSelfPermissions(target.requireContext(), *permissions) -> granted()
            shouldShowRequestPermissionRationale(target, *permissions) -> rationale(object : PermissionRequest {
                // Uses the fragment's own requestPermissions, so the result comes back to that
                // fragment's onRequestPermissionsResult.
                override fun proceed() = target.requestPermissions(permissions, REQUEST_WRITE)
                override fun cancel() = denied()
            })
            else -> target.requestPermissions(permissions, REQUEST_WRITE)
        }
    }

    private fun onResult(
        target: Fragment,
        requestCode: Int,
        grantResults: IntArray,
        granted: () -> Unit,
        denied: () -> Unit,
        neverAskAgain: () -> Unit
    ) {
        if (requestCode != REQUEST_WRITE) return
        when {
            // Counts as granted only when every result is granted.
            verifyPermissions(*grantResults) -> granted()
            // Without a rationale to show after a refusal, the system will not ask again.
            shouldShowRequestPermissionRationale(target, *getStoragePermissions()) -> denied()
            else -> neverAskAgain()
        }
    }
}
