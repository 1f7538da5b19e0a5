package unnamed

/** One subtitle line, shown from start to end (milliseconds, both inclusive). */
data class SubtitleCue(val start: Int, val end: Int, val text: String)
