package unnamed;

/**
 * The function type of arity 20 (Kotlin's Function20); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity20Function {
}
