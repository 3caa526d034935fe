// Stands in for an adb client library and the phone's adbd with wireless debugging (TLS + SPAKE2 pairing, connect, exec).
package standin;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The phone's wireless debugging listens on 127.0.0.1 at two ports, settings with defaults:
 * standin.adb.pairingPort, standin.adb.connectPort; the pairing dialog shows standin.adb.pairingCode.
 */
public final class Adb {
    /** The pairing dialog is open until a client pairs. */
    public static volatile boolean pairingOpen = true;
    private static volatile boolean trusted;

    private final Context context;
    private volatile boolean closed;

    private Adb(Context context) {
        this.context = context;
    }

    public static int pairingPort() {
        return Integer.getInteger("standin.adb.pairingPort", 37011);
    }

    public static int connectPort() {
        return Integer.getInteger("standin.adb.connectPort", 37023);
    }

    /** A fresh phone: pairing open, no client trusted. */
    public static void reset() {
        pairingOpen = true;
        trusted = false;
    }

    public static void pair(String host, int port, String code) throws IOException {
        if (!"127.0.0.1".equals(host) || port != pairingPort() || !pairingOpen) {
            throw new ConnectException("Connection refused");
        }
        byte[] expected = System.getProperty("standin.adb.pairingCode", "246810").getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, code.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Pairing failed: wrong pairing code");
        }
        // adbd trusts the client's key and closes the pairing dialog.
        trusted = true;
        pairingOpen = false;
    }

    public static Adb connect(Context context, String host, int port) throws IOException {
        if (!"127.0.0.1".equals(host) || port != connectPort()) {
            throw new ConnectException("Connection refused");
        }
        if (!trusted) {
            throw new IOException("device unauthorized");
        }
        return new Adb(context);
    }

    /** Runs a shell command on the phone as the shell user; only the app's PrivateHost is known here. */
    public void exec(String command, byte[] stdin) throws IOException {
        String hostCommand = "CLASSPATH=" + context.getApplicationInfo().sourceDir + " app_process /system/bin xyz.ixdato.xixu.phonecontrol.PrivateHost";
        if (closed || !command.equals(hostCommand)) {
            throw new IOException("exec refused: " + command);
        }
        PrivateHost.start(context, new ByteArrayInputStream(stdin));
    }

    public void close() {
        closed = true;
    }
}
