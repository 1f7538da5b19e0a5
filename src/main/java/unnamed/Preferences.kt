/*
 * Read-only checked and matchId flags, read anew on every access.
 */
package unnamed

object Preferences {
    val checked: Boolean
        get() = getChecked()
    val matchId: Boolean
        get() = getMatchId()
}
