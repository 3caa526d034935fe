package unnamed;

/**
 * The function type of arity 10 (Kotlin's Function10); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity10Function {
}
