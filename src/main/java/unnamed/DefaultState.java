/*
 * A final subclass of AbstractState that declares no members of its own.
 */
package unnamed;

public final class DefaultState extends AbstractState {
}
