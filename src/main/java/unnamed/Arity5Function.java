package unnamed;

/**
 * The function type of arity 5 (Kotlin's Function5); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity5Function {
}
