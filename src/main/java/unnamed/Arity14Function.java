package unnamed;

/**
 * The function type of arity 14 (Kotlin's Function14); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity14Function {
}
