/*
 * Exercises DownloaderActivity against the system DownloadManager as Robolectric shadows it. A
 * download is queued, DownloadManagerFragment shows its progress, completion posts a notification,
 * and a permission grant enqueues the waiting download once. startDownloader builds the activity
 * with a fixed link and title. downloadIds and request read the shadow's queue, and the tests
 * change a ShadowRequest's status and byte counts to act as the system downloading.
 */
package xyz.bralenix.animetv.view.home

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadow.api.Shadow
import unnamed.onPermissionResult
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.view.BaseActivity
import xyz.bralenix.animetv.view.DownloaderActivity

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DownloadsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val systemDownloads = app.getSystemService(DownloadManager::class.java)!!

    private fun startDownloader(): DownloaderActivity {
        val intent = Intent(app, DownloaderActivity::class.java)
            .putExtra(DownloaderActivity.EXTRA_LINK_PLAY, LinkPlay("http://stub.example/ep1.mp4", "720p"))
            .putExtra(DownloaderActivity.EXTRA_TITLE, "Ep 1")
        return Robolectric.buildActivity(DownloaderActivity::class.java, intent).setup().get()
    }

    /**
     * Steps the query cursor until moveToNext fails, collecting each row's COLUMN_ID; use closes
     * the cursor even if a read throws.
     */
    private fun downloadIds(): List<Long> = systemDownloads.query(DownloadManager.Query()).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
    }

    /**
     * Goes from an id to the shadow of the stored Request, so the test can read its title and set
     * the status and sizes the app later queries.
     */
    private fun request(id: Long): ShadowDownloadManager.ShadowRequest =
        Shadow.extract(Shadow.extract<ShadowDownloadManager>(systemDownloads).getRequest(id))

    @Test
    fun downloadShowsInTheListWithItsProgressAndItsCompletionIsNotified() {
        // With storage permission granted up front, starting the downloader enqueues at once, so
        // single() finds exactly one id.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        startDownloader()
        val id = downloadIds().single()
        request(id).apply {
            assertEquals("Ep 1", title.toString())
            status = DownloadManager.STATUS_RUNNING
            totalSize = 1000
            // 250 of 1000 bytes is what the row must show as 25%.
            bytesSoFar = 250
        }

        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val fragment = DownloadManagerFragment()
        // commitNow attaches the fragment synchronously; the idle that follows runs any work it
        // posted to load the list.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)!!
        // An exact 1080×1920 measure and layout make the RecyclerView bind its first row, so
        // findViewHolderForAdapterPosition(0) is not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ep 1", row.findViewById<TextView>(R.id.title)!!.text.toString())
        assertEquals("25%", row.findViewById<TextView>(R.id.status)!!.text.toString())
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.noFile)!!.visibility)

        // The status is made successful before the broadcast, so anything checking it while
        // handling the id sees a finished download.
        request(id).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification text joins title and quality label: "Ep 1" and "720p" give "Ep 1 -
        // 720p".
        assertEquals("Ep 1 - 720p", shadowOf(notification).bigText.toString())
    }

    @Test
    fun theDownloadWaitingForPermissionRunsOnce() {
        val activity = startDownloader()
        // Without a granted permission, starting the downloader enqueues nothing.
        assertEquals(0, downloadIds().size)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        onPermissionResult(activity, 0, granted)
        // A second grant for the same request code must not queue the download again, so the count
        // stays at 1.
        onPermissionResult(activity, 0, granted)
        assertEquals(1, downloadIds().size)
    }

    @Test
    fun aRefusalWithoutRationaleCallsOnPermissionDenied() {
        val activity = startDownloader()
        onPermissionResult(activity, 0, intArrayOf(PackageManager.PERMISSION_DENIED))
        // onPermissionDenied offers the app's settings screen; a refusal with a rationale only closes.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        assertTrue(!activity.isFinishing)
    }
}
