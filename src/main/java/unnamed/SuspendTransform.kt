/*
 * Declares one suspending conversion from T to R, with in/out variance.
 */
package unnamed

internal abstract class SuspendTransform<in T, out R> {
    abstract suspend fun transform(value: T): R
}
