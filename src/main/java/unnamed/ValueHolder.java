package unnamed;

/**
 * Immutable wrapper around one Source reference, which may be null.
 */
public final class ValueHolder {
    public final Source value;

    public ValueHolder(Source source) {
        this.value = source;
    }
}
