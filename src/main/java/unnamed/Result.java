/*
 * Serializable wrapper around one value, where a Failure value stands for an error and any other
 * value for success.
 */
package unnamed;

import java.io.Serializable;

public final class Result implements Serializable {
    public final Serializable value;

    public Result(Serializable obj) {
        this.value = obj;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality and hashing both delegate to the wrapped value.
        return (obj instanceof Result) && this.value.equals(((Result) obj).value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        Serializable obj = this.value;
        if (obj instanceof Failure) {
            return obj.toString();
        }
        // A non-failure value prints as Success(value); for example, 42 prints as Success(42).
        return "Success(" + obj + ")";
    }

    /**
     * Takes the raw value, not a Result, and returns the Failure's exception, or null for any
     * success value.
     */
    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).exception;
        }
        return null;
    }
}
