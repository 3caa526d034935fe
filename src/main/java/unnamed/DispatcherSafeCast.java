package unnamed;

/**
 * The safe cast of CoroutineDispatcher.KEY: the element itself when it is a dispatcher, else null.
 */
public final class DispatcherSafeCast implements Callback {
    @Override
    public final Object invoke(Object obj) {
        return obj instanceof CoroutineDispatcher ? obj : null;
    }
}
