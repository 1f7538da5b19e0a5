/*
 * One fixed-size block of a semaphore's queue, linked to its predecessor and holding SEGMENT_SIZE
 * atomic slots. Cancelling a slot first overwrites it with CANCELLED and only then calls
 * onLastCancellation, so the marker is in place before the base class reacts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.sync.CANCELLED
import kotlinx.coroutines.sync.SEGMENT_SIZE
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.CoroutineContext

internal class SemaphoreSegment(
    id: Long,
    prev: SemaphoreSegment?,
    pointers: Int
) : Segment<SemaphoreSegment>(id, prev, pointers) {
    override val maxSlots: Int get() = SEGMENT_SIZE
    val slots = AtomicReferenceArray<Any?>(SEGMENT_SIZE)
    override fun cancelSlot(index: Int, cause: Throwable?, context: CoroutineContext) {
        slots[index] = CANCELLED
        onLastCancellation()
    }
    override fun toString() = "SemaphoreSegment[id=$id, hashCode=${hashCode()}]"
}
