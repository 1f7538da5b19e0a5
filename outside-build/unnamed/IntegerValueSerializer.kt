/*
 * Declares a class with no body that implements the value serializer interface for Int.
 */
package unnamed

class IntegerValueSerializer : ValueSerializer<Int>
