/*
 * Abstract CoroutineDispatcher subclass that exposes one constant, NONE, which is set to zero.
 */
package unnamed;

public abstract class NoneHolder extends CoroutineDispatcher {
    public static final int NONE;

    static {
        NONE = 0;
    }
}
