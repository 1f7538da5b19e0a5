package unnamed

import kotlinx.coroutines.selects.SelectClause2

/**
 * E is contravariant, so a SendChannel<Any> can be used where a SendChannel<String> is expected.
 * trySend never suspends.
 */
public interface SendChannel<in E> {
    /**
     * Returns `true` if this channel was closed by invocation of [close].
     */
    public val isClosed: Boolean

    /**
     * Sends the specified [element] to this channel, suspending the caller while it cannot be sent.
     */
    public suspend fun send(element: E)

    /**
     * Tries to add [element] to this channel immediately and returns the result of the attempt.
     */
    public fun trySend(element: E): Any

    /**
     * Closes this channel, optionally with a [cause].
     */
    public fun close(cause: Throwable? = null): Boolean

    /**
     * Registers a [handler] that is invoked once the channel is closed.
     */
    public fun invokeOnClose(handler: (cause: Throwable?) -> Unit)

    /**
     * Select clause for sending an element to this channel.
     */
    public val onSend: SelectClause2<E, SendChannel<E>>
}
