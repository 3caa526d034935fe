package unnamed;

/**
 * The function type of arity 7 (Kotlin's Function7); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity7Function {
}
