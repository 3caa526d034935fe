package unnamed;

/**
 * The location settings response: its settings result carries which location providers are usable.
 */
public final class LocationSettingsResponse {
    public final Settings settings;

    public LocationSettingsResponse(Settings settings) {
        this.settings = settings;
    }

    public static final class Settings {
        public final LocationSettingsStates states;

        public Settings(LocationSettingsStates states) {
            this.states = states;
        }
    }
}
