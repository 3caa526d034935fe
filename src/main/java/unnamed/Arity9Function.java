package unnamed;

/**
 * The function type of arity 9 (Kotlin's Function9); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity9Function {
}
