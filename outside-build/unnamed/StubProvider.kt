/*
 * Provider implementation whose asProvider throws NullPointerException for any argument.
 */
package unnamed

internal class StubProvider<T>() : Provider<T> {

    companion object {
        @JvmStatic
        fun asProvider(provider: StubProvider<*>): Provider<*> = throw NullPointerException()
    }
}
