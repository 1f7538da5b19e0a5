package unnamed

import android.content.Context
import android.os.Environment
import androidx.preference.PreferenceManager
import java.io.File

/**
 * The folder that downloads are saved in: the one picked in the settings, else Download/Anime247.
 */
object DownloadPathHelper {
    private const val KEY = "folder_download"

    fun defaultPath(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null)
            ?: File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Anime247").path

    fun setPath(context: Context, path: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, path).apply()
    }
}
