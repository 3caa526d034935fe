package unnamed;

/**
 * Where a ResultCallback2 result goes; only its type is used.
 */
public interface ResultSink {
}
