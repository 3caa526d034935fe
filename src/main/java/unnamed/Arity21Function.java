package unnamed;

/**
 * The function type of arity 21 (Kotlin's Function21); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity21Function {
}
