package unnamed;

import android.util.Log;

/**
 * A method channel: registered with the messenger under its name, it hands each call to its
 * handler. A call with no handler gets notImplemented; an exception from the handler becomes the
 * error "error".
 */
public final class MethodChannel implements CallHandler {
    public final BinaryMessenger messenger;
    public final String name;
    public CallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void setMethodCallHandler(CallHandler handler) {
        this.handler = handler;
        messenger.setMessageHandler(name, this);
    }

    @Override
    public final void onCall(DeviceOwner call, MethodResult result) {
        CallHandler callHandler = this.handler;
        if (callHandler == null) {
            result.notImplemented();
            return;
        }
        try {
            callHandler.onCall(call, result);
        } catch (Exception e) {
            Log.e("MethodChannel#" + name, "Failed to handle method call", e);
            result.error("error", e.getMessage(), null);
        }
    }
}
