/*
 * Creates a bare Thread per runnable, inheriting priority and daemon status from the calling
 * thread.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory of ArchTaskExecutor's pool.
 */
public final class DefaultThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
