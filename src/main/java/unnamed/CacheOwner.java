package unnamed;

/**
 * The API part of a CacheKey.
 */
public interface CacheOwner {
}
