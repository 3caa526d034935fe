package unnamed;

/**
 * The function type of arity 4 (Kotlin's Function4); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity4Function {
}
