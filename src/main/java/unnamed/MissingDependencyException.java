/*
 * Unsupported-operation error carrying the missing NamedVersion; its message is "Missing "
 * followed by that value's string form.
 */
package unnamed;

public final class MissingDependencyException extends UnsupportedOperationException {

    public final NamedVersion missingDependency;

    public MissingDependencyException(NamedVersion namedVersion) {
        this.missingDependency = namedVersion;
    }

    @Override
    public final String getMessage() {
        return "Missing " + missingDependency;
    }
}
