package unnamed

/**
 * The ad-related session state the player reads, kept by the preference functions of
 * AppPreferences.kt.
 */
object AdSession {
    fun isChecked(): Boolean = getChecked()

    fun isMatchId(): Boolean = getMatchId()

    fun isVip(): Boolean = getVip()

    /** Milliseconds since the start-app ad was last recorded. */
    fun millisSinceStartAppAd(): Long = System.currentTimeMillis() - unnamed.getLastTimeShowStartAppAd()

    fun setSectionPlayer() = unnamed.setSectionPlayer()

    fun clearSectionPlayer() = unnamed.clearSectionPlayer()
}
