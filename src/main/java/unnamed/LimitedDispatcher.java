package unnamed;

import java.util.ArrayDeque;

/**
 * Runs its tasks on dispatcher with at most parallelism of them at a time: each of up to
 * parallelism workers takes queued tasks until the queue is empty.
 */
public final class LimitedDispatcher extends CoroutineDispatcher {
    public final CoroutineDispatcher dispatcher;
    public final int parallelism;
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    public int runningWorkers;

    public LimitedDispatcher(CoroutineDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        synchronized (this.queue) {
            this.queue.add(runnable);
            if (this.runningWorkers >= this.parallelism) {
                return;
            }
            this.runningWorkers++;
        }
        this.dispatcher.dispatch(this, () -> {
            while (true) {
                Runnable task;
                synchronized (this.queue) {
                    task = this.queue.poll();
                    if (task == null) {
                        this.runningWorkers--;
                        return;
                    }
                }
                try {
                    task.run();
                } catch (Throwable e) {
                    // As kotlinx-coroutines does, a failed task goes to the thread's handler and the worker goes on.
                    Thread thread = Thread.currentThread();
                    thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
                }
            }
        });
    }
}
