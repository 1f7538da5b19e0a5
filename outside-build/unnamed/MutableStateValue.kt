/*
 * A state value that can be read, assigned and updated through compareAndSetValue.
 */
package unnamed

interface MutableStateValue<T> : ReadOnlyStateValue<T>, WritableStateValue<T> {
    override var value: T

    fun compareAndSetValue(expect: T, update: T): Boolean
}
