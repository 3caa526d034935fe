/*
 * Single-method source of a Session for code that needs one.
 */
package unnamed;

public interface SessionProvider {
    Session getSession();
}
