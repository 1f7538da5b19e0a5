/*
 * Reads and writes ring-array slots by a masked Long index, and wraps a producer in a
 * ProducerOperator carrying context, capacity and overflow policy unless the fast path applies.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Masking with size - 1 acts as a modulo only for power-of-two sizes: with size 8, index 10 gives
 * slot 2.
 */
internal fun getArrayElement(objs: Array<Any?>, index: Long): Any? {
  return objs[objs.size - 1 and index.toInt()]
}
internal fun setArrayElement(objs: Array<Any?>, index: Long, value: Any?) {
  objs[objs.size - 1 and index.toInt()] = value
}
@JvmField
internal val NO_VALUE = Symbol("NO_VALUE")

fun <T> Producer<T>.produce(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): ChannelProducer<T> {
  // Without an extra buffer (rendezvous or -3) and with suspending overflow, this is returned as is
  return when {
    ((capacity == Channel.RENDEZVOUS) || (capacity == -3))
        && (onBufferOverflow == BufferOverflow.SUSPEND) -> this
    else -> ProducerOperator<T>(this, context, capacity, onBufferOverflow)
  }
}
