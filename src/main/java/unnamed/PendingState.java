/*
 * Final FutureState subtype that adds no members and is distinguished only by its type.
 */
package unnamed;

public final class PendingState extends FutureState {
}
