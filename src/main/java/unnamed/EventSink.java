package unnamed;

/**
 * Receives the events of an event channel while the Dart side listens.
 */
public interface EventSink {
    void send(Object event);
}
