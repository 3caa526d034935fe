package unnamed;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection manager: its handler runs the callbacks, and waiters maps a CacheKey to the
 * ConnectionWaiter of that API.
 */
public final class GoogleApiManager {
    public final Handler handler;
    public final Map waiters = new ConcurrentHashMap();

    public GoogleApiManager(Handler handler) {
        this.handler = handler;
    }
}
