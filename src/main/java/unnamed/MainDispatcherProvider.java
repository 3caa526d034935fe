package unnamed;

/**
 * The one provider of the main dispatcher; MainDispatcherLoader builds the dispatcher on the main looper.
 */
public final class MainDispatcherProvider {
}
