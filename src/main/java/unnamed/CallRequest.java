package unnamed;

/**
 * The request passed to a ResultHandler; only its type is used.
 */
public class CallRequest {
}
