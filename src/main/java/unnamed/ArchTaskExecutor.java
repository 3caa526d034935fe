package unnamed;

import java.util.concurrent.Executors;

public final class ArchTaskExecutor extends TaskExecutor {
    public static volatile ArchTaskExecutor h;
    public final Object g;

    public ArchTaskExecutor(int kind) {
        super();
        switch (kind) {
            case 1:
                this.g = new Object();
                // The pool is created but not kept
                Executors.newFixedThreadPool(4, new DefaultThreadFactory());
                break;
            default:
                // Kind 0 holds its own separate ArchTaskExecutor of kind 1, not the shared instance.
                this.g = new ArchTaskExecutor(1);
                break;
        }
    }

    /**
     * Lazy singleton with double-checked locking; h is volatile so no thread sees a half-built
     * instance.
     */
    public static ArchTaskExecutor getInstance() {
        if (h != null) {
            return h;
        }
        synchronized (ArchTaskExecutor.class) {
            if (h == null) {
                h = new ArchTaskExecutor(0);
            }
        }
        return h;
    }
}
