package unnamed;

/**
 * The continuation passed to a ResultHandler; only its type is used.
 */
public abstract class ContinuationBase {
}
