package unnamed;

/**
 * The function type of arity 13 (Kotlin's Function13); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity13Function {
}
