package unnamed;

/**
 * The function type of arity 6 (Kotlin's Function6); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity6Function {
}
