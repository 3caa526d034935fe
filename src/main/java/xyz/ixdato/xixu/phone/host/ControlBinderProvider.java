/*
 * Exposes a single call method, attach, through which a Binder is handed to this process; query,
 * insert, delete and update always throw. attach checks, in order, the calling uid, the method
 * name, the host package, a stored secret and the binder's liveness and interface. It then keeps
 * the binder in a static field with a death link and, if PhoneControl exists, queues work on its
 * executor.
 */
package xyz.ixdato.xixu.phone.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import unnamed.BinderDeathListener;
import unnamed.ControlRunnable;
import unnamed.Guards;
import unnamed.PhoneControl;
import unnamed.PhoneIdentity;

/**
 * Accepts a Binder handed over by the shell user after verifying the host
 * package and a shared secret.
 */
public final class ControlBinderProvider extends ContentProvider {
    /**
     * The field is volatile so other threads read the latest binder without locking; writes happen
     * under the class lock in call.
     */
    public static volatile IBinder attachedBinder;

    @Override
    public final boolean onCreate() {
        // No setup is done here; all work happens per call.
        return true;
    }

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        // A wrong uid, any method other than "attach" or missing extras is rejected before any
        // other check.
        if (Binder.getCallingUid() != 2000 || !"attach".equals(method) || extras == null) {
            throw new SecurityException("PHONE_BOOTSTRAP_REJECTED");
        }
        try {
            if (getContext() == null || !"xyz.ixdato.xixu".equals(getContext().getPackageName())) {
                throw new SecurityException("PHONE_HOST_PACKAGE_MISMATCH");
            }
            PhoneIdentity identity = new PhoneIdentity(getContext().getApplicationContext());
            String expected = identity.getOrCreateControlSecret();
            // A missing secret reads as "" and fails the comparison; MessageDigest.isEqual's
            // running time does not depend on where the bytes first differ.
            String actual = extras.getString("secret", "");
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), actual.getBytes(StandardCharsets.US_ASCII))) {
                throw new SecurityException("PHONE_BOOTSTRAP_SECRET_MISMATCH");
            }
            IBinder service = extras.getBinder("service");
            // The binder must be alive and report exactly this interface descriptor.
            if (service == null || !service.isBinderAlive() || !"xyz.ixdato.xixu.phonecontrol.PrivateHost".equals(service.getInterfaceDescriptor())) {
                throw new SecurityException("PHONE_BOOTSTRAP_BINDER_INVALID");
            }
            // The class lock makes the compare and set atomic, so attaching the same binder again
            // adds no second death link, while a different binder replaces the stored one.
            synchronized (ControlBinderProvider.class) {
                if (attachedBinder != service) {
                    service.linkToDeath(new BinderDeathListener(service), 0);
                    attachedBinder = service;
                }
            }
            PhoneControl control = PhoneControl.instance;
            // Without a PhoneControl instance no work is queued, but the attach still succeeds.
            if (control != null) {
                control.executor.execute(new ControlRunnable(7, control));
            }
            Bundle response = new Bundle();
            response.putBoolean("accepted", true);
            return response;
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            Guards.throwIllegalStatePlain("PHONE_BOOTSTRAP_FAILED");
            return null;
        }
    }

    @Override
    public final String getType(Uri uri) {
        // No URI maps to a MIME type.
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        throw new SecurityException("PHONE_PROVIDER_NO_QUERY");
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("PHONE_PROVIDER_NO_INSERT");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] args) {
        throw new SecurityException("PHONE_PROVIDER_NO_DELETE");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new SecurityException("PHONE_PROVIDER_NO_UPDATE");
    }
}
