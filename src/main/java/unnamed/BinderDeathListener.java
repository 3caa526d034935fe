package unnamed;

import android.os.IBinder;

import xyz.ixdato.xixu.phone.host.ControlBinderProvider;

public final class BinderDeathListener implements IBinder.DeathRecipient {
    public final IBinder binder;

    public BinderDeathListener(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final void binderDied() {
        IBinder binder = this.binder;
        // Clears the shared binder only if it is still the one that died, so a binder stored by a
        // later reconnect survives.
        synchronized (ControlBinderProvider.class) {
            if (ControlBinderProvider.attachedBinder == binder) {
                ControlBinderProvider.attachedBinder = null;
            }
        }
        // Status fields are reset outside the lock.
        PhoneControl phoneControl = PhoneControl.instance;
        if (phoneControl != null) {
            phoneControl.connected = false;
            phoneControl.verified = false;
            phoneControl.componentVersion = "";
            phoneControl.status = "disconnected";
            phoneControl.lastError = "PHONE_COMPONENT_DISCONNECTED";
        }
    }
}
