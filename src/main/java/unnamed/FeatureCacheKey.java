/*
 * Immutable composite key that pairs a CacheKey with a NamedVersion. Equality and hashing both
 * cover exactly those two fields, so the key works in hash-based collections.
 */
package unnamed;

import java.util.Arrays;

public final class FeatureCacheKey {
    public final CacheKey key;
    public final NamedVersion feature;

    public FeatureCacheKey(CacheKey key, NamedVersion namedVersion) {
        this.key = key;
        this.feature = namedVersion;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && (obj instanceof FeatureCacheKey)) {
            FeatureCacheKey featureCacheKey = (FeatureCacheKey) obj;
            // Checks.areEqual compares each field, and hashCode below hashes the same two fields,
            // so equal keys always hash equal.
            if (Checks.areEqual(this.key, featureCacheKey.key) && Checks.areEqual(this.feature, featureCacheKey.feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.key, this.feature});
    }

    @Override
    public final String toString() {
        // Each add call registers a value with its label, and toString then renders them together.
        DeviceOwner helper = new DeviceOwner(this);
        helper.add(this.key, "key");
        helper.add(this.feature, "feature");
        return helper.toString();
    }
}
