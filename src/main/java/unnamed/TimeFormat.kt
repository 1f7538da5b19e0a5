package unnamed

/**
 * Formats a play position in milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
 */
object TimeFormat {
    fun format(millis: Long): String {
        val seconds = (if (millis < 0) 0 else millis) / 1000
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }
}
