package unnamed;

/**
 * Location settings states: primary is GPS, secondary the network provider.
 */
public final class LocationSettingsStates {
    public final boolean primaryUsable;
    public final boolean secondaryUsable;

    public LocationSettingsStates(boolean primaryUsable, boolean secondaryUsable) {
        this.primaryUsable = primaryUsable;
        this.secondaryUsable = secondaryUsable;
    }
}
