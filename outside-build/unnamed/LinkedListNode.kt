package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * _next holds a node, null for the tail, or the closed marker once the node accepts no successor.
 */
abstract class LinkedListNode<N : LinkedListNode<N>>(prev: N?) {
    @Volatile
    private var _next: Any? = null // Node | CLOSED

    // cleared by clearPrev
    @Volatile
    private var _prev: Any? = prev // Node

    abstract val isRemoved: Boolean

    fun clearPrev() {
        prevUpdater.lazySet(this, null)
    }

    /**
     * Finds the nearest previous node that is not removed, or null.
     */
    fun prevAlive(): N? {
        var p = prevRaw
        // Follows raw prev links past removed nodes and ends at null when no live predecessor
        // exists.
        while (p != null && p.isRemoved) p = prevUpdater[p] as N?
        return p
    }

    /**
     * Finds the nearest next node that is not removed, or the last node.
     */
    fun nextAlive(): N {
        // Requires a next node; remove checks isTail before calling this.
        var q = next!!
        while (q.isRemoved) {
            // A removed node that is itself the tail is returned as is.
            q = q.next ?: return q
        }
        return q
    }

    val next: N?
        get() {
            val n = nextRaw
            // The closed marker reads as null here, so a closed node also counts as a tail.
            return if (n === closed) null else n as N?
        }
    val nextRaw: Any?
        get() = nextUpdater[this]
    val prevRaw: N?
        get() = prevUpdater[this] as N?

    /**
     * Marks this node as closed if it has no next node yet; returns whether it did.
     */
    fun tryMarkRemoved(): Boolean {
        // Succeeds only while _next is still null; a node that already has a successor is never
        // closed.
        return nextUpdater.compareAndSet(this, null, closed)
    }

    val isTail: Boolean
        get() = next == null

    fun remove() {
        // The tail is never unlinked.
        if (this.isTail) return
        while (true) {
            val p = prevAlive()
            val n = nextAlive()
            val updater = prevUpdater
            while (true) { // lock free loop on next
                val prev = updater[n]
                // Leaves n's prev null if it was already cleared; otherwise points it past this
                // node to p.
                if (updater.compareAndSet(
                        n, prev,
                        if (prev == null) null else p
                    )
                ) break
            }
            if (p != null) {
                nextUpdater[p] = n
            }
            if (n.isRemoved && !n.isTail || p != null && p.isRemoved) continue // retry if either next or prev were removed
            return
        }
    }

    fun setNextIfNull(value: N): Boolean {
        return nextUpdater.compareAndSet(this, null, value)
    }

    companion object {
        @JvmField
        val nextUpdater = AtomicReferenceFieldUpdater.newUpdater(
            LinkedListNode::class.java, Any::class.java, "_next"
        )

        @JvmField
        val prevUpdater = AtomicReferenceFieldUpdater.newUpdater(
            LinkedListNode::class.java, Any::class.java, "_prev"
        )

        /**
         * Reads the raw next link of [q].
         */
        @JvmStatic
        fun readNextRaw(q: LinkedListNode<*>): Any? {
            return q.nextRaw
        }
    }
}
