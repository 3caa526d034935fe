package unnamed;

/**
 * A finished task: whether it succeeded, and its result.
 */
public interface Task {
    boolean isSuccessful();

    Object getResult();
}
