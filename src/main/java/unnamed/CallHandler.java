package unnamed;

/**
 * Handles the calls of a method channel.
 */
public interface CallHandler {
    void onCall(DeviceOwner call, MethodResult result);
}
