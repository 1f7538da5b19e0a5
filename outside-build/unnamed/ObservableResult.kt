/*
 * Joins p43 of R and ResultWaiter into a single type.
 */
package unnamed

public interface ObservableResult<R> : p43<R>, ResultWaiter
