/*
 * Single-method contract that takes a CallRequest and a continuation and returns an Object.
 */
package unnamed;

public interface ResultHandler {
    public Object handle(CallRequest method, ContinuationBase continuation);
}
