/*
 * Callback contract with a detach notice and an integer-tagged message carrying an object.
 */
package unnamed;

public interface DispatchCallbacks {
    public void onDetach();

    public void onMessage(int i, Object obj);
}
