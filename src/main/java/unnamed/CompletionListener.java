/*
 * Callback that receives a Task once it has finished.
 */
package unnamed;

public interface CompletionListener {
    void onComplete(Task result);
}
