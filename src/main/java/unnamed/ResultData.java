package unnamed;

/**
 * The location settings response: its settings result carries which location providers are usable.
 */
public final class ResultData {
    public final Settings settings;

    public ResultData(Settings settings) {
        this.settings = settings;
    }

    public static final class Settings {
        public final Permissions permissions;

        public Settings(Permissions permissions) {
            this.permissions = permissions;
        }
    }
}
