package unnamed;

/**
 * What a Launcher starts and later reports complete; it carries nothing of its own.
 */
public class LaunchPayload {
}
