package unnamed;

/**
 * Location settings states: primary is GPS, secondary the network provider.
 */
public final class Permissions {
    public final boolean primaryUsable;
    public final boolean secondaryUsable;

    public Permissions(boolean primaryUsable, boolean secondaryUsable) {
        this.primaryUsable = primaryUsable;
        this.secondaryUsable = secondaryUsable;
    }
}
