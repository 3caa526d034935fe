package unnamed;

/**
 * Pairs with the phone's wireless debugging on the given port and code.
 */
public final class PairingTask implements Callable {
    public final LocalToolsBridge bridge;
    public final int port;
    public final String code;

    public PairingTask(LocalToolsBridge bridge, int port, String code) {
        this.bridge = bridge;
        this.port = port;
        this.code = code;
    }

    @Override
    public final Object call() throws Exception {
        return LocalToolsBridge.toStatusMap(bridge.currentBridge().pair(port, code));
    }
}
