/*
 * Callback notified with the ConnectionInfo of a connection attempt.
 */
package unnamed;

public interface ConnectionWaiter {
    void onConnection(ConnectionInfo connectionInfo);
}
