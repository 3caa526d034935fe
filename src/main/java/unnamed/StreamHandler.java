package unnamed;

/**
 * Starts and ends the events of an event channel.
 */
public interface StreamHandler {
    void onAttach(Object arguments, EventSink events);

    void onCancel();
}
