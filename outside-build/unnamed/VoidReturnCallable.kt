/*
 * A parameterless caller with no member and a void return type; every call throws
 * UnsupportedOperationException.
 */
package unnamed

import java.lang.reflect.Type

object VoidReturnCallable : ReflectionCaller {
    override val parameterTypes: List<Type>
        get() = emptyList()
    override val member: Void?
        get() = null
    override fun call(args: Array<*>): Any? {
        throw UnsupportedOperationException("call/callBy are not supported for this declaration.")
    }
    override fun getReturnType(): Type {
        return Void.TYPE
    }
}
