package unnamed;

/**
 * A function of one argument (Kotlin's Function1).
 */
public interface Callback {
    Object invoke(Object obj);
}
