/*
 * The shared default coroutine dispatcher, built on the core and maximum pool constants. close
 * always throws. A parallelism limit at or above CORE_POOL_SIZE returns this dispatcher itself
 * instead of a limited view.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher

internal object DefaultDispatcher : SchedulerCoroutineDispatcher(
    CORE_POOL_SIZE, MAX_POOL_SIZE, IDLE_WORKER_KEEP_ALIVE_NS, DEFAULT_SCHEDULER_NAME
) {

    override fun close(): Unit = throw UnsupportedOperationException("Dispatchers.Default cannot be closed")

    override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        parallelism.checkParallelism()
        return if (parallelism >= CORE_POOL_SIZE) this else super.limitedParallelism(parallelism)
    }

    override fun toString(): String = "Dispatchers.Default"
}
