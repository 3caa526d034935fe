package unnamed;

/**
 * A client of a bound play-services service.
 */
public interface ServiceClient {
}
