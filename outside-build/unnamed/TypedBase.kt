/*
 * Final subclass of Base that adds no members of its own.
 */
package unnamed

class TypedBase<T> : Base<T>()
