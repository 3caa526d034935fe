/*
 * Wraps a Throwable as a serializable value whose equality, hash and string form all come from
 * that wrapped exception.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;
    
    public Failure(Throwable exception) {
        this.exception = exception;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Another Failure is equal when Checks.areEqual holds for the two exceptions.
        return obj instanceof Failure && Checks.areEqual(this.exception, ((Failure) obj).exception);
    }
    
    @Override
    public int hashCode() {
        return this.exception.hashCode();
    }
    
    @Override
    public String toString() {
        return "Failure(" + this.exception + ")";
    }
    
}
