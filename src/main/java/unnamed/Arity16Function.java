package unnamed;

/**
 * The function type of arity 16 (Kotlin's Function16); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity16Function {
}
