/*
 * Lists the system DownloadManager's downloads and refreshes the list once a second. onCreate gets
 * the DownloadManager and builds a single status-filtered query. onViewCreated wires the
 * RecyclerView, starts a poll loop on a Handler and asks for write permission. Each poll turns
 * cursor rows into DownloadItem values, hands them to the adapter and toggles the empty-state
 * text. onDestroyView removes the pending poll before the view cache is cleared. The public
 * permission methods show a dialog that either asks for the permission again or opens the app's
 * settings page.
 */
package xyz.bralenix.animetv.view.home

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import unnamed.BaseFragment
import unnamed.DownloadItem
import unnamed.PermissionHelper
import permissions.dispatcher.PermissionRequest
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.view.adapter.DownloadAdapter

class DownloadManagerFragment:BaseFragment() {

    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Checks the map first and falls back to findViewById on the fragment's view. Only non-null
     * results are stored, so a missing id is looked up again on every call.
     */
    fun <T: View?> findCachedView(id: Int): T? {
        // Return cached view if found
        val cachedView = viewCache[id]
        if (cachedView != null) {
            return cachedView as T
        }
        // If not cached, try to find the view by id
        return view?.findViewById<View?>(id)?.also { foundView ->
            // Cache the found view for future access
            viewCache[id] = foundView
        } as? T
    }

    /**
     * Called from onDestroyView so views from a destroyed hierarchy are never handed back once a
     * new view is created.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }


    private lateinit var downloadManager: DownloadManager
    /**
     * Built once and reused by every poll; its status filter is set in onCreate.
     */
    private val query = DownloadManager.Query()
    private val adapter = DownloadAdapter()
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * normally the main thread, so polls can touch views.
     */
    private val handler = Handler()

    override fun getLayoutId(): Int {
        return R.layout.fragment_download_manager
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout must contain R.id.list; the !! throws otherwise.
        with(findCachedView<RecyclerView>(R.id.list)!!){
            adapter = this@DownloadManagerFragment.adapter
            layoutManager = LinearLayoutManager(this@DownloadManagerFragment.context)
        }
        // The first poll is posted rather than run inline, so it runs only after onViewCreated
        // returns.
        handler.post(pollRunnable)
        PermissionHelper.requestWritePermission(this)
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            val items = queryDownloads()
            showDownloads(items)
            // Reposts itself as this same object every 1000 ms, which is why
            // handler.removeCallbacks(pollRunnable) can stop the loop.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The status constants are bit flags, so OR-ing them matches a download in any of these
        // five states.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED or
                DownloadManager.STATUS_PENDING or
                DownloadManager.STATUS_RUNNING or
                DownloadManager.STATUS_SUCCESSFUL or
                DownloadManager.STATUS_FAILED)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun showDownloads(items: List<DownloadItem>) {
        adapter.submitList(items)
        // The noFile text is shown only when the list is empty.
        findCachedView<TextView>(R.id.noFile)!!.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * Returns an empty list when query gives a null cursor. A missing local URI becomes an empty
     * string, because a download that has not produced a file has none.
     */
    private fun queryDownloads(): List<DownloadItem> {
        val list = mutableListOf<DownloadItem>()
        downloadManager.query(query)?.also { cursor ->
            while (cursor.moveToNext()) {
                list += DownloadItem(
                    id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)),
                    localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) ?: "",
                    description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                    bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                    bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                    title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                )
            }
            cursor.close()
        }

        return list
    }

    /**
     * Shows the permission dialog; its positive button asks for write permission again.
     */
    fun onDeniedWritePermission() {
        showDialogAskPermission {
            PermissionHelper.requestWritePermission(this)
        }
    }

    /**
     * Here the positive button opens this app's system settings page, since the permission can no
     * longer be requested directly.
     */
    fun onNeverAskAgainWritePermission() {
        showDialogAskPermission {
            Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", requireContext().packageName, null)
            }.also {
                startActivity(it)
            }
        }
    }

    fun runPermissionRequest(request: PermissionRequest) {
        request.proceed()
    }

    /**
     * The positive button runs click with the dialog; the negative button only dismisses it.
     */
    private fun showDialogAskPermission(click: (MaterialDialog) -> Unit) {
        MaterialDialog(requireContext()).show {
            title(R.string.title_dialog_need_permission)
            message(R.string.message_dialog_need_permission)
            positiveButton(R.string.positive_allow_permission, click = click)
            negativeButton(R.string.cancel) { it.dismiss() }
        }
    }

    override  fun onDestroyView() {
        // Removing the poll before the view is torn down keeps a later poll from reaching
        // showDownloads, whose !! lookup would fail without a view.
        handler.removeCallbacks(pollRunnable)
        super.onDestroyView()
        clearViewCache()
    }

    fun onPermissionGranted(){
    }

}
