package unnamed;

import java.util.concurrent.Executors;

public final class o1 extends zf {
    public static volatile o1 h;
    public final Object g;

    public o1(int kind) {
        super();
        switch (kind) {
            case 1:
                this.g = new Object();
                // The pool is created but not kept
                Executors.newFixedThreadPool(4, new y6());
                break;
            default:
                // Kind 0 holds its own separate o1 of kind 1, not the shared instance.
                this.g = new o1(1);
                break;
        }
    }

    /**
     * Lazy singleton with double-checked locking; h is volatile so no thread sees a half-built
     * instance.
     */
    public static o1 v() {
        if (h != null) {
            return h;
        }
        synchronized (o1.class) {
            if (h == null) {
                h = new o1(0);
            }
        }
        return h;
    }
}
