package unnamed;

/**
 * A command with no arguments, run on a control executor.
 */
public interface Callable {
    Object call() throws Exception;
}
