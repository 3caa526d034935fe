package unnamed;

/**
 * The function type of arity 18 (Kotlin's Function18); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity18Function {
}
