package unnamed;

/**
 * The function type of arity 3 (Kotlin's Function3); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity3Function {
}
