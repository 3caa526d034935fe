/*
 * Callbacks used to deliver to a listener, or to report that delivery failed.
 */
package unnamed;

public interface ListenerNotifier {
    void notifyListener(Object listener);

    void onNotifyListenerFailed();
}
