package unnamed;

/**
 * The options part of a CacheKey.
 */
public interface CacheKind {
}
