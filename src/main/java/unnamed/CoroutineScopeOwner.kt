/*
 * Requires implementers to supply one coroutineContext.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

interface CoroutineScopeOwner {
    public val coroutineContext: CoroutineContext
}
