package unnamed;

/**
 * Receives the reply to a message sent to the Dart side.
 */
public interface ReplyHandler {
    void onReply(Object reply);
}
