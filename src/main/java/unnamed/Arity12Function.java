package unnamed;

/**
 * The function type of arity 12 (Kotlin's Function12); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity12Function {
}
