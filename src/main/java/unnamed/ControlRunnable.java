/*
 * Asks the attached binder host for its status and records the verdict on the shared PhoneControl:
 * flags, status, component version and error code. It then wakes the threads waiting on
 * control.lock so they read those fields.
 */
package unnamed;

import android.os.IBinder;

import org.json.JSONObject;

import xyz.ixdato.xixu.phone.host.ControlBinderProvider;

/**
 * Control work run on PhoneControl's executor, chosen by kind. Kind 7 verifies a newly attached
 * host: it must run as the shell user (uid 2000) and speak protocol 1.
 */
public final class ControlRunnable implements Runnable {
    public final int kind;
    public final PhoneControl control;

    public ControlRunnable(int kind, PhoneControl control) {
        this.kind = kind;
        this.control = control;
    }

    @Override
    public final void run() {
        IBinder binder = ControlBinderProvider.attachedBinder;
        // With no binder, or a dead one, it returns at once and leaves control's fields unchanged.
        if (binder == null || !binder.isBinderAlive()) {
            return;
        }
        try {
            String appVersion = control.context.getPackageManager().getPackageInfo(control.context.getPackageName(), 0).versionName;
            JSONObject reply = control.invoke("status", new JSONObject().put("appVersion", appVersion), null, null, null, true);
            // optInt gives 0 for a missing key, so a reply without uid fails. uid is checked
            // before protocol, so a wrong uid reports VERIFY_FAILED even when the protocol is also
            // wrong.
            if (reply.optInt("uid") != 2000) {
                control.verified = false;
                control.lastError = "PHONE_COMPONENT_VERIFY_FAILED";
            } else if (reply.optInt("protocol") != 1) {
                control.verified = false;
                control.lastError = "PHONE_COMPONENT_VERSION_MISMATCH";
            } else {
                control.componentVersion = reply.optString("componentVersion");
                control.connected = true;
                control.verified = true;
                control.status = "connected";
                control.lastError = "";
            }
        } catch (Exception e) {
            // Any failure, such as missing package info or a JSON error, ends as VERIFY_FAILED.
            control.verified = false;
            control.lastError = "PHONE_COMPONENT_VERIFY_FAILED";
        }
        // Wakes connect(), which waits for the outcome.
        synchronized (control.lock) {
            control.lock.notifyAll();
        }
    }
}
