/*
 * A timed task that runs its block on each getDelay call and then returns -1.
 */
package unnamed

private class BlockingTimedTask(name: String, daemon: Boolean, private val block: () -> Unit) : TimedTask(name, daemon) {
    override fun getDelay(): Long {
        block.invoke()
        return -1L
    }
}
