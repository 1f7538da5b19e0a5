package unnamed

/** Receives one result of a link resolver. */
interface ResultCallback<T> {
    fun onLinksLoaded(linkPlays: T)
}
