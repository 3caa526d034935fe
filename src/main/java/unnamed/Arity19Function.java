package unnamed;

/**
 * The function type of arity 19 (Kotlin's Function19); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity19Function {
}
