package unnamed;

/**
 * The function type of arity 11 (Kotlin's Function11); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity11Function {
}
