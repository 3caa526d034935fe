package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/** Termux result listeners by stream id. */
public final class PendingTasks {
    public static final ConcurrentHashMap<String, ContextFolder> byStreamId = new ConcurrentHashMap<>();
}
