package unnamed

/**
 * Tracks the link loads of the episode being played. reset() starts over for another episode, so
 * the embed pages resolved before are resolved again (AnimeLoader skips a play URL it has seen);
 * complete() counts the batches of links that arrived.
 */
class LinkTracker {
    var completed = 0
        private set

    fun reset() {
        completed = 0
        AnimeLoader.clearLoadedPlayUrls()
    }

    fun complete() {
        completed++
    }
}
