/*
 * Declares an empty generic class whose only trait is implementing the marker interface.
 */
package unnamed

class GenericWrapper<T> : Marker
