package xyz.bralenix.animetv.job

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.orhanobut.hawk.Hawk
import unnamed.Http
import unnamed.Logger
import unnamed.getAnimeSource
import unnamed.parseAnimeList
import xyz.bralenix.animetv.view.BaseActivity
import xyz.bralenix.animetv.view.Splash
import xyz.kicu.animevsub.R

/**
 * Looks, every few hours, for an anime newer than the last one seen on the current source (the
 * first of its site's updated-movies list, the list the home's "updated" tab shows) and posts a
 * notification that opens the app.
 */
class PushNewMovieJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        BaseActivity.initPrefs(this)
        Thread {
            try {
                checkNewMovie(this)
            } catch (e: Exception) {
                Logger.logError(e)
            }
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 1001
        private const val CHANNEL_ID = "new_movie"
        private const val INTERVAL = 6 * 60 * 60 * 1000L

        /**
         * Schedules the periodic job; an already scheduled one stays unless replace is true.
         */
        fun schedule(context: Context, replace: Boolean) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (!replace && scheduler.allPendingJobs.any { it.id == JOB_ID }) {
                return
            }
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, PushNewMovieJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL)
                .setPersisted(true)
                .build()
            scheduler.schedule(job)
        }

        /**
         * Compares the newest anime of the current source with the last one seen; a different one
         * is notified and becomes the last seen. The first check only records it.
         */
        fun checkNewMovie(context: Context): Boolean {
            val source = getAnimeSource()
            val html = Http.client.get(source.url + "/phim-moi-cap-nhap")
            val newest = parseAnimeList(html).firstOrNull() ?: return false
            val key = "last_new_movie_${source.name}"
            val lastSeen = Hawk.get(key, "")
            if (newest.url == lastSeen) {
                return false
            }
            Hawk.put(key, newest.url)
            if (lastSeen.isEmpty()) {
                return false
            }
            notifyNewMovie(context, newest.title)
            return true
        }

        private fun notifyNewMovie(context: Context, title: String) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.new_movie_channel), NotificationManager.IMPORTANCE_DEFAULT))
            }
            val open = PendingIntent.getActivity(context, 0, Intent(context, Splash::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.new_movie_title))
                .setContentText(title)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            manager.notify(JOB_ID, notification)
        }
    }
}
