/*
 * Callback taking the exception a failed operation ended with.
 */
package unnamed;

public interface FailureListener {
    void onFailure(Exception exception);
}
