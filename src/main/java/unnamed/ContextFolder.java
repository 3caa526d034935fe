package unnamed;

/** A two-argument function (Kotlin's Function2). */
public interface ContextFolder {
    Object onResult(Object a, Object b);
}
