package unnamed;

/**
 * Holds the pending channel result of a plugin call.
 */
public class PickerResultHandler {
    public final MethodResult result;

    public PickerResultHandler(MethodResult result) {
        this.result = result;
    }
}
