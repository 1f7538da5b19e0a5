/*
 * Declares something callable over a reflected Member, with checkArgs rejecting argument arrays of
 * the wrong length.
 */
package unnamed

import java.lang.reflect.Member
import java.lang.reflect.Type

interface dr<out M : Member> {
    val parameterTypes: List<Type>
    val member: M
    fun call(args: Array<Any?>): Any?
    val returnType: Type

    /**
     * Throws IllegalArgumentException unless args.size equals fr.a(this).
     */
    fun checkArgs(args: Array<Any?>) {
        require(fr.a(this) == args.size) {
            "Callable expects ${fr.a(this)} arguments, but ${args.size} " +
                    "were provided."
        }
    }
}
