package unnamed;

/**
 * The function type of arity 15 (Kotlin's Function15); only its class is used, a key of ClassReference.indexByClass.
 */
public interface Arity15Function {
}
