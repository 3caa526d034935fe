package unnamed;

import java.util.HashSet;

/**
 * The call ids a session has seen and the one grant outstanding; guarded by the session's
 * grantLock.
 */
public final class ReplayGuard {
    public final HashSet<String> seen = new HashSet<>();
    public String current;

    public ReplayGuard(String initialCallId) {
        // A launch grant counts as seen, so it cannot be authorized again.
        current = initialCallId;
        if (initialCallId != null) {
            seen.add(initialCallId);
        }
    }
}
