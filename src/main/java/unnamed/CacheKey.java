/*
 * Immutable lookup key built from an owner, a kind and a name, with the hash computed once in the
 * constructor from all three. equals compares the same three fields, so keys built from equal
 * parts are interchangeable in hash-based maps.
 */
package unnamed;

import java.util.Arrays;

public final class CacheKey {
    public final int hash;
    public final CacheKind kind;
    public final String name;
    public final CacheOwner owner;

    public CacheKey(CacheOwner cacheOwner, CacheKind cacheKind, String str) {
        this.owner = cacheOwner;
        this.kind = cacheKind;
        this.name = str;
        this.hash = Arrays.hashCode(new Object[]{cacheOwner, cacheKind, str});
    }

    @Override
    public final boolean equals(Object obj) {
        return obj != null && (obj == this || ((obj instanceof CacheKey) && Checks.areEqual(this.owner, ((CacheKey) obj).owner) && Checks.areEqual(this.kind, ((CacheKey) obj).kind) && Checks.areEqual(this.name, ((CacheKey) obj).name)));
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
