/*
 * Declares an abstract subclass of CommonBase that adds no members.
 */
package unnamed

abstract class AbstractCommonBase : CommonBase()
