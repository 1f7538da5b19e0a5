package unnamed

/**
 * One row of the system download list; the byte counts and status are those of
 * android.app.DownloadManager (bytesTotal is -1 while the size is unknown).
 */
data class DownloadItem(
    val id: Long,
    val localUri: String,
    val description: String?,
    val bytesSoFar: Long,
    val bytesTotal: Long,
    val title: String?,
    val status: Int
)
