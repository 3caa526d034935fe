package unnamed;

/**
 * The function type of arity 22 (Kotlin's Function22); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity22Function {
}
