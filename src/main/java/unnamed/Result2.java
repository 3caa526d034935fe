package unnamed;

/**
 * A finished task: whether it succeeded, and its result.
 */
public interface Result2 {
    boolean isSuccessful();

    Object getResult();
}
