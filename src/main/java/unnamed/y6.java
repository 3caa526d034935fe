package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory of o1's pool.
 */
public final class y6 implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
