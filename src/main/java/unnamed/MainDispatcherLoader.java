/*
 * Builds the process-wide main-thread dispatcher once, while the class initializes. It reads the
 * fast service loader property and builds a provider list from a single MainDispatcherProvider
 * created in code. It keeps the first provider and wraps a handler for Android's main Looper in a
 * LooperDispatcher. With no provider or no main Looper, Guards.throwIllegalStatePlain fails class
 * initialization, so mainDispatcher is assigned only on success.
 */
package unnamed;

import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public abstract class MainDispatcherLoader {
    public static final LooperDispatcher mainDispatcher;

    static {
        // Reading the field initializes SystemProps before the dispatcher is created.
        int propsMarker = SystemProps.initMarker;
        String systemProp = null;
        Iterator providers;
        try {
            systemProp = System.getProperty("kotlinx.coroutines.fast.service.loader");
        } catch (SecurityException securityException) {
            // The property stays unset.
        }
        if (systemProp != null) {
            Boolean.parseBoolean(systemProp);
        }
        try {
            // Any failure while building the provider list is rethrown as a
            // ServiceConfigurationError.
            providers = Arrays.asList(new MainDispatcherProvider[]{new MainDispatcherProvider()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
        MainDispatcherProvider factory = null;
        Iterator candidates = CollectionHelpers.toList(CollectionHelpers.asSequence(providers)).iterator();
        if (candidates.hasNext()) {
            factory = (MainDispatcherProvider) candidates.next();
            if (candidates.hasNext()) {
                // All providers share one priority, so the first one is kept.
                do {
                    candidates.next();
                } while (candidates.hasNext());
            }
        }
        if (factory != null) {
            Looper mainLooper = Looper.getMainLooper();
            // getMainLooper returns null when no main Looper has been prepared in this process.
            if (mainLooper != null) {
                mainDispatcher = new LooperDispatcher(HandlerFactory.forLooper(mainLooper), false);
            } else {
                // fail always throws
                Guards.throwIllegalStatePlain("The main looper is not available");
                throw null;
            }
        } else {
            Guards.throwIllegalStatePlain("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
            throw null;
        }
    }
}
