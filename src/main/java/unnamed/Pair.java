/*
 * Stores two objects as a serializable value with equality, hashing and a "(first, second)" string
 * built from both.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
    
    public final Object first;
    public final Object second;
    
    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Pair)) return false;
        return Checks.areEqual(this.first, ((Pair) obj).first) && Checks.areEqual(this.second, ((Pair) obj).second);
    }
    
    @Override
    public int hashCode() {
        // A null element contributes 0, and the result is hash(first) * 31 + hash(second). With
        // first null and second hashing to 5, that is 0 * 31 + 5 = 5.
        int result;
        Object any = this.first;
        if (any == null) {
            result = 0;
        } else {
            result = any.hashCode();
        }
        
        int result2 = result * 31;
        any = this.second;
        result = 0;
        if (any != null) {
            result = any.hashCode();
        }
        
        return result2 + result;
    }
    
    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
    
}
