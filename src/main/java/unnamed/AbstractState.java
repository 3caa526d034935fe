package unnamed;

/**
 * Base of DefaultState; declares nothing.
 */
public abstract class AbstractState {
}
