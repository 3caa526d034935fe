package unnamed;

/**
 * The one reply to a method call (Flutter's MethodChannel.Result).
 */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
