package unnamed;

/**
 * The function type of arity 17 (Kotlin's Function17); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity17Function {
}
