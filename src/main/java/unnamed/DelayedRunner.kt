package unnamed

/**
 * Runs action on its own thread once delayMillis have passed after start(), unless interrupt()
 * comes first (before or after start).
 */
class DelayedRunner(private val delayMillis: Long, private val action: () -> Unit) : Thread() {
    @Volatile
    private var cancelled = false

    override fun run() {
        try {
            sleep(delayMillis)
        } catch (e: InterruptedException) {
            return
        }
        if (!cancelled) {
            action()
        }
    }

    override fun interrupt() {
        cancelled = true
        super.interrupt()
    }
}
