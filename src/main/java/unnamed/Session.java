package unnamed;

/**
 * The session a SessionProvider supplies; it carries nothing of its own.
 */
public class Session {
}
