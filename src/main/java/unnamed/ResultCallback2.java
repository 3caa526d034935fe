/*
 * Callback interface that receives a result sink together with an integer value.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(ResultSink resultSink, int i);
}
