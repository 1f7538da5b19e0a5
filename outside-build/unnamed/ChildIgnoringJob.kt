package unnamed

import kotlinx.coroutines.Job

/**
 * Overrides [childCancelled] so that it always returns false.
 */
class ChildIgnoringJob(parent: Job) : BaseJob(parent) {
    /**
     * Returning false means a child's cancellation does not cancel this job.
     */
    override fun childCancelled(cause: Throwable) = false
}
