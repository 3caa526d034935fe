package unnamed;

/**
 * Connects to the phone's wireless debugging on the given port and starts the host.
 */
public final class WirelessDebugConnector implements Callable {
    public final LocalToolsBridge bridge;
    public final int port;

    public WirelessDebugConnector(LocalToolsBridge bridge, int port) {
        this.bridge = bridge;
        this.port = port;
    }

    @Override
    public final Object call() throws Exception {
        return LocalToolsBridge.toStatusMap(bridge.currentBridge().connect(port));
    }
}
