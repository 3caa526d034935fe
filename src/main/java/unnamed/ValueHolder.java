package unnamed;

/**
 * Immutable wrapper around one GoogleApiManager reference, which may be null.
 */
public final class ValueHolder {
    public final GoogleApiManager value;

    public ValueHolder(GoogleApiManager source) {
        this.value = source;
    }
}
