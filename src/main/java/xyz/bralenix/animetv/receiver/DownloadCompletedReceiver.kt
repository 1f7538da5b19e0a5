/*
 * Reacts to a download-finished broadcast by looking the download up in DownloadManager and, when
 * it is found, posting a notification that opens MainActivity when tapped. onReceive reads the
 * download ID from the intent, queries that download's title and description, makes sure the
 * notification channel exists, and then builds and posts the notification under that ID.
 */
package xyz.bralenix.animetv.receiver

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.view.home.MainActivity

class DownloadCompletedReceiver : BroadcastReceiver() {
    fun createDownloadChannel(context: Context) {
        // Notification channels only exist from Android O; creating a channel that already exists
        // with the same values does nothing, so calling this on every broadcast is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = context.getString(R.string.id_channel_download)
            val channelName = context.getString(R.string.title_channel_download)
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    override fun onReceive(context : Context?, intent: Intent?) {
        if (intent == null || context == null) return
        // A missing extra yields 0, and the query then finds no row unless some download actually
        // has that ID.
        val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        query.setFilterById(downloadID)
        val c = manager.query(query)
        // When no row matches, no notification is posted, but the cursor is still closed below.
        if (c.count > 0) {
            c.moveToFirst()
            val title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE))
            val desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION))
            createDownloadChannel(context)
            // From Android S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
            // there and FLAG_UPDATE_CURRENT on older versions; the big-text style shows the title
            // and description joined by a dash.
            val notification = NotificationCompat.Builder(context, context.getString(R.string.id_channel_download))
                .setAutoCancel(true)
                .setColorized(true)
                .setColor(ContextCompat.getColor(context,R.color.colorPrimary))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_done_white_24dp)
                .setStyle(NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.download_done))
                    .bigText(title + " - " + desc))
                .setContentIntent(PendingIntent.getActivity(context, downloadID.toInt(), Intent(context, MainActivity::class.java),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_IMMUTABLE
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT)
                )
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The download ID truncated to Int (4294967297 becomes 1) serves as both the request
            // code and the notification ID, so different downloads get separate notifications
            // while a repeat for the same ID replaces the earlier one.
            notificationManager.notify(downloadID.toInt(), notification.build())
        }
        c.close()
    }
}
