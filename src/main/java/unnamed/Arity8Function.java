package unnamed;

/**
 * The function type of arity 8 (Kotlin's Function8); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity8Function {
}
