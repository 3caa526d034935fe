/*
 * Value object for pick options: whether multiple items are allowed, whether the photo picker is
 * used, and a boxed limit. Equality requires the exact same class, and the hash mixes the class
 * hash with each field in a 31-based chain.
 */
package unnamed;

public final class GeneralOptions {
    public final boolean allowMultiple;
    public final boolean usePhotoPicker;
    public final Long limit;

    public GeneralOptions(boolean allowMultiple, boolean usePhotoPicker, Long limit) {
        this.allowMultiple = allowMultiple;
        this.usePhotoPicker = usePhotoPicker;
        this.limit = limit;
    }

    @Override
    public final boolean equals(Object obj) {
        // Uses getClass().equals rather than instanceof, so only an exact GeneralOptions matches;
        // the same instance returns true without comparing any fields.
        if (obj != null && obj.getClass().equals(GeneralOptions.class)) {
            if (this != obj) {
                GeneralOptions generalOptions = (GeneralOptions) obj;
                if (!PlatformUtils.deepEquals(this.allowMultiple, generalOptions.allowMultiple) || !PlatformUtils.deepEquals(this.usePhotoPicker, generalOptions.usePhotoPicker) || !PlatformUtils.deepEquals(this.limit, generalOptions.limit)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Class<GeneralOptions> cls = GeneralOptions.class;
        // Computed as ((cls*31 + h(allowMultiple))*31 + h(usePhotoPicker))*31 + h(limit), which
        // follows the field order used in equals.
        return (PlatformUtils.deepHashCode(this.limit) + ((PlatformUtils.deepHashCode(this.usePhotoPicker) + ((PlatformUtils.deepHashCode(this.allowMultiple) + (cls.hashCode() * 31)) * 31)) * 31));
    }

    @Override
    public final String toString() {
        return "GeneralOptions(allowMultiple=" + this.allowMultiple + ", usePhotoPicker=" + this.usePhotoPicker + ", limit=" + this.limit + ")";
    }
}
