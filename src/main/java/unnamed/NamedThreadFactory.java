/*
 * Creates daemon threads whose name depends on threadKind. Values 0, 1 and 2 each pick their own
 * fixed name, and any other value gets a fourth name for cleanup work.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int threadKind;

    public NamedThreadFactory(int threadKind) {
        this.threadKind = threadKind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        int i = this.threadKind;
        if (i == 0) {
            Thread thread = new Thread(runnable, "acme-phone-owner-control");
            // Daemon threads do not keep the process alive, so work still running on them can stop
            // when the process exits.
            thread.setDaemon(true);
            return thread;
        }
        if (i == 1) {
            Thread thread2 = new Thread(runnable, "acme-phone-device-call");
            thread2.setDaemon(true);
            return thread2;
        }
        if (i == 2) {
            Thread thread3 = new Thread(runnable, "acme-phone-call-cancel");
            thread3.setDaemon(true);
            return thread3;
        }
        Thread thread4 = new Thread(runnable, "acme-phone-task-cleanup");
        thread4.setDaemon(true);
        return thread4;
    }
}
