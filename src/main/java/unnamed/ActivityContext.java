package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.util.concurrent.ExecutorService;

/**
 * One class for several uses, chosen by constructor: an event channel registered with the
 * messenger under its name, the updater's state (activity and executor), and a plain buffer
 * marked by kind.
 */
public final class ActivityContext implements StreamHandler {
    public final int kind;
    public final Object activity;
    public final Object executor;
    public final BinaryMessenger messenger;
    public final String name;
    public StreamHandler handler;
    public EventSink sink;

    public ActivityContext(int kind) {
        this(kind, null, null, null, null);
    }

    public ActivityContext(BinaryMessenger messenger, String name) {
        this(0, null, null, messenger, name);
    }

    public ActivityContext(Activity activity, ExecutorService executor) {
        this(1, activity, executor, null, null);
    }

    private ActivityContext(int kind, Object activity, Object executor, BinaryMessenger messenger, String name) {
        this.kind = kind;
        this.activity = activity;
        this.executor = executor;
        this.messenger = messenger;
        this.name = name;
    }

    public final void setStreamHandler(StreamHandler handler) {
        this.handler = handler;
        messenger.setMessageHandler(name, this);
    }

    /**
     * A new listener first ends the active one, as a second listen does on Flutter's event
     * channels.
     */
    @Override
    public final void onAttach(Object arguments, EventSink events) {
        if (sink != null) {
            sink = null;
            handler.onCancel();
        }
        sink = events;
        handler.onAttach(arguments, events);
    }

    @Override
    public final void onCancel() {
        if (sink != null) {
            sink = null;
            handler.onCancel();
        }
    }

    /**
     * Lowercase SHA-256 hex of the package's one current signing certificate, or null when there
     * are none, several, or the information is missing. Never throws.
     */
    public static String signerOf(PackageInfo packageInfo) {
        try {
            Signature[] signers = null;
            SigningInfo signingInfo = Build.VERSION.SDK_INT >= 28 ? packageInfo.signingInfo : null;
            if (signingInfo != null) {
                signers = signingInfo.getApkContentsSigners();
                if (signers == null) {
                    Signature[] history = signingInfo.getSigningCertificateHistory();
                    if (history != null && history.length > 0) {
                        signers = new Signature[]{history[history.length - 1]};
                    }
                }
            }
            if (signers == null) {
                signers = packageInfo.signatures;
            }
            if (signers == null || signers.length != 1 || signers[0] == null) {
                return null;
            }
            return BridgeSessionStore.sha256Hex(signers[0].toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
}
