/*
 * Callback that is handed a ConnectionInfo through postTo.
 */
package unnamed;

public interface ConnectionCallback {
    void postTo(ConnectionInfo connectionInfo);
}
