/*
 * Wraps a Timeout and passes every call straight to it. setDelegate can swap that Timeout at any
 * time, and all later calls then go to the new one.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * A [Timeout] that forwards every call to its delegate.
 */
open class ForwardingTimeout(private var delegate: Timeout) : Timeout() {
    override fun a(): Timeout {
        return delegate.a()
    }

    override fun b(): Timeout {
        return delegate.b()
    }

    override fun c(): Long {
        return delegate.c()
    }

    /**
     * Returns whatever the delegate returns rather than this wrapper, so any call chained after
     * this one goes to that object.
     */
    override fun deadlineNanoTime(deadlineNanoTime: Long): Timeout {
        return delegate.deadlineNanoTime(deadlineNanoTime)
    }

    override fun hasDeadline(): Boolean {
        return delegate.hasDeadline()
    }

    @Throws(IOException::class)
    override fun throwIfReached() {
        delegate.throwIfReached()
    }

    override fun timeout(timeout: Long, unit: TimeUnit): Timeout {
        return delegate.timeout(timeout, unit)
    }

    fun delegate(): Timeout {
        return delegate
    }

    /**
     * Only the reference is replaced: the old delegate keeps its own state. This wrapper is
     * returned so the call can be chained.
     */
    fun setDelegate(delegate: Timeout): ForwardingTimeout {
        this.delegate = delegate
        return this
    }
}
