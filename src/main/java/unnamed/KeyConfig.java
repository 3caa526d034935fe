package unnamed;

/**
 * Names the Android key store entry that a key wrapper keeps its key under.
 */
public final class KeyConfig {
    public final String alias;

    public KeyConfig(String alias) {
        this.alias = alias;
    }
}
