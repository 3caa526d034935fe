/*
 * Single-method interface that maps one object to another through apply.
 */
package unnamed;

public interface Function {
    Object apply(Object obj);
}
