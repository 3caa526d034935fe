/*
 * Groups static helpers that share no state. deepEquals and deepHashCode compare and hash nested
 * lists, maps and primitive arrays by content, the hash kept consistent with the equality.
 * writeStringChunked streams long text through one reused pair of buffers. The Termux builders
 * work as a pair: buildResultPendingIntent makes the callback that buildRunCommandIntent attaches,
 * so it is built first.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Platform-facing helpers: Pigeon's deep equality, chunked text writing, the Termux RUN_COMMAND
 * intents, argument checks and the light status bar switch.
 */
public final class PlatformUtils {
    /** The diagnostics argument of installProfile. */
    public static final Object EMPTY_DIAGNOSTICS = new Object();

    /**
     * Compares by content: primitive arrays through Arrays.equals, lists element by element in
     * order, maps by equal size plus every key of a present in b with a deep-equal value; anything
     * else, including an int[] against a long[], falls to a.equals(b), which for arrays is
     * identity.
     */
    public static boolean deepEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof int[] && b instanceof int[]) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if (a instanceof long[] && b instanceof long[]) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if (a instanceof double[] && b instanceof double[]) {
            return Arrays.equals((double[]) a, (double[]) b);
        }
        if (a instanceof List && b instanceof List) {
            List listA = (List) a;
            List listB = (List) b;
            if (listA.size() != listB.size()) {
                return false;
            }
            for (int i = 0; i < listA.size(); i++) {
                if (!deepEquals(listA.get(i), listB.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map mapA = (Map) a;
            Map mapB = (Map) b;
            if (mapA.size() != mapB.size()) {
                return false;
            }
            for (Object key : mapA.keySet()) {
                if (!mapB.containsKey(key) || !deepEquals(mapA.get(key), mapB.get(key))) {
                    return false;
                }
            }
            return true;
        }
        return a.equals(b);
    }

    /**
     * Hashes to match deepEquals, so deep-equal values hash alike. A list folds as 31*h + item, so
     * [1, 2] gives 31*(31*1 + 1) + 2 = 994. A map sums key^value per entry, so entry order does
     * not change it.
     */
    public static int deepHashCode(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof byte[]) {
            return Arrays.hashCode((byte[]) value);
        }
        if (value instanceof int[]) {
            return Arrays.hashCode((int[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.hashCode((long[]) value);
        }
        if (value instanceof double[]) {
            return Arrays.hashCode((double[]) value);
        }
        if (value instanceof List) {
            int result = 1;
            for (Object item : (List) value) {
                result = 31 * result + deepHashCode(item);
            }
            return result;
        }
        if (value instanceof Map) {
            int result = 0;
            for (Object item : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                result += deepHashCode(entry.getKey()) ^ deepHashCode(entry.getValue());
            }
            return result;
        }
        return value.hashCode();
    }

    /**
     * Writes text.getBytes(charset): short text in one write, longer text in 8192-char chunks, an
     * unpaired high surrogate at a chunk's end carried to the next. Neither flushes nor closes.
     */
    public static void writeStringChunked(OutputStream out, String text, Charset charset) throws IOException {
        // Below 16384 chars the plain getBytes path is taken; longer text goes through the
        // encoder, set to REPLACE as getBytes does.
        if (text.length() < 16384) {
            out.write(text.getBytes(charset));
            return;
        }
        CharsetEncoder encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer chars = CharBuffer.allocate(8192);
        // Leaves room for a full 8192-char chunk at the charset's worst case, so encode never
        // overflows: for UTF-8, 3 bytes per char gives 24576 bytes.
        ByteBuffer bytes = ByteBuffer.allocate((int) Math.ceil(8192 * encoder.maxBytesPerChar()));
        int start = 0;
        int leftover = 0;
        while (start < text.length()) {
            // When a char was carried over it sits at index 0, so only 8191 new chars are copied
            // after it and the chunk stays at 8192.
            int count = Math.min(8192 - leftover, text.length() - start);
            int end = start + count;
            text.getChars(start, end, chars.array(), leftover);
            chars.limit(count + leftover);
            // endOfInput is true only for the last chunk; before that the encoder leaves a high
            // surrogate at the chunk's end unconsumed, waiting for its low half.
            encoder.encode(chars, bytes, end == text.length());
            out.write(bytes.array(), 0, bytes.position());
            // An unconsumed char is moved to index 0 and counted as leftover, so the next chunk
            // pairs it with the char that follows.
            if (chars.position() != chars.limit()) {
                chars.put(0, chars.get());
                leftover = 1;
            } else {
                leftover = 0;
            }
            chars.clear();
            bytes.clear();
            start = end;
        }
    }

    /**
     * Termux's RUN_COMMAND service intent: python3 -c the bootstrap with the port and token, in
     * the background, answering through the result PendingIntent.
     */
    public static Intent buildRunCommandIntent(String bootstrapSource, int port, String token, ExecutionIntent scope, PendingIntent result) {
        // The port and token follow the -c source, so the bootstrap reads them as sys.argv[1] and
        // sys.argv[2].
        return new Intent("com.termux.RUN_COMMAND")
                .setClassName("com.termux", "com.termux.app.RunCommandService")
                .putExtra("com.termux.RUN_COMMAND_PATH", "/data/data/com.termux/files/usr/bin/python3")
                .putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[]{"-c", bootstrapSource, Integer.toString(port), token})
                .putExtra("com.termux.RUN_COMMAND_BACKGROUND", true)
                .putExtra("com.termux.RUN_COMMAND_PENDING_INTENT", result);
    }

    /**
     * An explicit, mutable broadcast to TermuxRunCommandReceiver; the data URI keeps one
     * PendingIntent per stream and generation, and mutability lets Termux fill in its result.
     */
    public static PendingIntent buildResultPendingIntent(Context context, ExecutionIntent scope) {
        Uri data = new Uri.Builder().scheme("xixu-local-tools").authority("termux-result")
                .appendPath(scope.streamId).appendPath(String.valueOf(scope.generation)).build();
        Intent intent = new Intent("xyz.ixdato.xixu.LOCAL_TOOLS_TERMUX_RESULT", data)
                .setClassName(context, "xyz.ixdato.xixu.TermuxRunCommandReceiver")
                .putExtra("streamId", scope.streamId)
                .putExtra("taskId", scope.taskId)
                .putExtra("sessionId", scope.sessionId)
                .putExtra("generation", scope.generation)
                .putExtra("accountEpoch", scope.accountEpoch)
                .putExtra("accountScopeId", scope.accountScopeId)
                .putExtra("workspaceGrantId", scope.workspaceGrantId);
        // FLAG_UPDATE_CURRENT makes a repeat for the same stream and generation reuse the existing
        // PendingIntent, with these extras replacing the old ones.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentFlags.MUTABLE_FLAG);
    }

    /** Installing the baseline profile is only an optimisation; nothing is written here. */
    public static void installProfile(Context context, DirectExecutor executor, Object diagnostics, boolean force) {
    }

    /**
     * String.valueOf turns a null message into the text null rather than failing.
     */
    public static Object checkNotNullWithMessage(Object reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /**
     * Only null and the empty string fail; a blank value such as a single space passes.
     */
    public static String checkNotEmpty(String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    /** Picks the per-API controller as SystemBarsController.applyAppearance does. */
    public static void setLightStatusBar(Window window, boolean isLight) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Thresholds are tested from newest down: API 33 gets the API 30 controller, API 28 the
        // API 26 one, anything below 26 StatusBarHelper.
        ParcelWriter controller = sdk >= 35 ? new SystemBarsControllerApi35(window) : sdk >= 30 ? new SystemBarsControllerApi30(window) : sdk >= 26 ? new SystemBarsControllerApi26(window) : new StatusBarHelper(window);
        controller.setLightStatusBar(isLight);
    }
}
