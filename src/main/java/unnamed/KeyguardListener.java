package unnamed;

/**
 * The platform message handler that SystemBarsController installs on its host (kind 16).
 */
public final class KeyguardListener {
    public final int kind;
    public final Object target;

    public KeyguardListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
