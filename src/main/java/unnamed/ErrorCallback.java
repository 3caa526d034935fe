package unnamed;

/**
 * Callback that receives an integer error code.
 */
public interface ErrorCallback {
    void onError(int errorCode);
}
