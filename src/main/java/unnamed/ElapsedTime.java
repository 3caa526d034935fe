/*
 * Immutable holder wrapping one long value, the field named nanos.
 */
package unnamed;

public final class ElapsedTime {
    public final long nanos;

    public ElapsedTime(long nanos) {
        this.nanos = nanos;
    }
}
