/*
 * Shows download rows in a RecyclerView, where ListAdapter compares each submitted list with DIFF
 * and rebinds only the rows that changed. DIFF treats two items as the same row when their ids
 * match, and redraws that row when the items are not equal. Each ViewHolder looks up its four
 * views once. bind then fills them from one item, turning the byte counts into a percentage and
 * the status code into a label.
 */
package xyz.bralenix.animetv.view.adapter

import android.app.DownloadManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import unnamed.DownloadItem
import xyz.bralenix.animetv.R

/**
 * Rows of the download list: title, description, progress and status.
 */
class DownloadAdapter : ListAdapter<DownloadItem, DownloadAdapter.ViewHolder>(DIFF) {
    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<DownloadItem>() {
            // Rows keep their identity by id, so a progress update for the same download changes
            // that row in place instead of removing it and inserting a new one.
            override fun areItemsTheSame(oldItem: DownloadItem, newItem: DownloadItem) = oldItem.id == newItem.id
            // Uses DownloadItem's equals, so any difference it sees redraws the row.
            override fun areContentsTheSame(oldItem: DownloadItem, newItem: DownloadItem) = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The !! makes a layout that lacks one of these ids fail when the holder is created, not
        // on the first bind.
        private val title = view.findViewById<TextView>(R.id.title)!!
        private val description = view.findViewById<TextView>(R.id.description)!!
        private val progress = view.findViewById<ProgressBar>(R.id.progress)!!
        private val status = view.findViewById<TextView>(R.id.status)!!

        fun bind(item: DownloadItem) {
            title.text = item.title
            description.text = item.description
            // The total is -1 until the server has told the size.
            val percent = if (item.bytesTotal > 0) (item.bytesSoFar * 100 / item.bytesTotal).toInt() else 0
            progress.progress = percent
            // Only the four named DownloadManager states get a text; any other status, such as
            // running, shows the percentage computed above.
            status.text = when (item.status) {
                DownloadManager.STATUS_PENDING -> itemView.context.getString(R.string.download_pending)
                DownloadManager.STATUS_PAUSED -> itemView.context.getString(R.string.download_paused)
                DownloadManager.STATUS_FAILED -> itemView.context.getString(R.string.download_failed)
                DownloadManager.STATUS_SUCCESSFUL -> itemView.context.getString(R.string.download_done)
                else -> "$percent%"
            }
        }
    }
}
