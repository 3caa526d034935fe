package unnamed;

/**
 * Anything that stands for a Java class (Kotlin's ClassBasedDeclarationContainer).
 */
public interface ClassContainer {
    Class<?> getJClass();
}
