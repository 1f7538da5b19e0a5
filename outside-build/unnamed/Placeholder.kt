/*
 * Declares an empty class implementing hu0 with type argument Any.
 */
package unnamed

class Placeholder : hu0<Any>
