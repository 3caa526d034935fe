/*
 * Value object naming a pick source and a camera. It uses exact-class equality and a 31-based hash
 * over the class and both fields.
 */
package unnamed;

public final class SourceSpecification {
    public final PickSource type;
    public final SourceCamera camera;

    public SourceSpecification(PickSource pickSource, SourceCamera camera) {
        this.type = pickSource;
        this.camera = camera;
    }

    @Override
    public final boolean equals(Object obj) {
        // Requires the exact class; the same instance short-circuits to true before any fields are
        // compared.
        if (obj != null && obj.getClass().equals(SourceSpecification.class)) {
            if (this != obj) {
                SourceSpecification sourceSpecification = (SourceSpecification) obj;
                if (!PlatformUtils.deepEquals(this.type, sourceSpecification.type) || !PlatformUtils.deepEquals(this.camera, sourceSpecification.camera)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Class<SourceSpecification> cls = SourceSpecification.class;
        // Computed as (cls*31 + h(type))*31 + h(camera), which follows the field order used in
        // equals.
        return (PlatformUtils.deepHashCode(this.camera) + ((PlatformUtils.deepHashCode(this.type) + (cls.hashCode() * 31)) * 31));
    }

    @Override
    public final String toString() {
        return "SourceSpecification(type=" + this.type + ", camera=" + this.camera + ")";
    }
}
