package unnamed;

/**
 * The platform message handler that SystemBarsController installs on its host (kind 16).
 */
public final class PlatformMessageHandler {
    public final int kind;
    public final Object target;

    public PlatformMessageHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
