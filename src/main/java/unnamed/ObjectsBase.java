/*
 * Abstract type that adds nothing to ParcelWriter, so subclasses inherit all of its behaviour.
 */
package unnamed;

public abstract class ObjectsBase extends ParcelWriter {
}
