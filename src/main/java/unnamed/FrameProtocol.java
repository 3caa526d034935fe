/*
 * Builds and checks JSON stream frames: encodeFrame checks the sequence number and payload size,
 * copies an ExecutionIntent's identity fields plus seq and kind into a JSONObject, and adds the
 * payload as Base64. FRAME_KEYS lists the same eleven keys encodeFrame writes. sameStreamIdentity
 * compares two intents' identity fields, and exactLong turns a parsed JSON number into a long only
 * when no value is lost.
 */
package unnamed;

import android.util.Base64;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class FrameProtocol {
    public static final Set<String> FRAME_KEYS = SetUtils.setOf(new String[]{
        "v",
        "streamId",
        "taskId",
        "sessionId",
        "generation",
        "accountEpoch",
        "accountScopeId",
        "workspaceGrantId",
        "seq",
        "kind",
        "payloadBase64"});

    /**
     * Integer and Long pass straight through; a Double or Float counts only if finite, whole and
     * within about ±9.007e15, so 3.0 gives 3 while 3.5, NaN or 1e16 give null. Any other type,
     * null included, gives null.
     */
    public static Long exactLong(Object obj) {
        long value;
        if (obj instanceof Integer) {
            value = ((Number) obj).intValue();
        } else if (obj instanceof Long) {
            value = ((Number) obj).longValue();
        } else {
            if (!(obj instanceof Double) || Math.abs(((Number) obj).doubleValue()) > Double.MAX_VALUE || ((Number) obj).doubleValue()
                    % 1.0d != 0.0d) {
                return obj instanceof Float && Math.abs(((Number) obj).floatValue()) <= Float.MAX_VALUE && ((Number) obj).floatValue()
                        % 1.0f == 0.0f && ((Number) obj).floatValue() >= -9.007199E15f && ((Number) obj)
                        .floatValue() <= 9.007199E15f ? Long.valueOf((long) ((Number) obj).floatValue()) : null;
            }
            if (((Number) obj).doubleValue() >= -9.007199254740991E15d && ((Number) obj).doubleValue() <= 9.007199254740991E15d) {
                value = (long) ((Number) obj).doubleValue();
            } else {
                return null;
            }
        }
        return Long.valueOf(value);
    }

    public static JSONObject encodeFrame(ExecutionIntent intent, long seq, String kind, byte[] payload) throws JSONException {
        String encodeToString;
        // Sequence numbers start at 1; zero or below throws through Guards.throwFailure, as does a
        // payload over 716800 raw bytes, checked before Base64 enlarges it.
        if (seq < 1) {
            Guards.throwFailure("SEQUENCE_INVALID");
            return null;
        } else if (payload.length > 716800) {
            Guards.throwFailure("PAYLOAD_TOO_LARGE");
            return null;
        } else {
            JSONObject put = new JSONObject().put("v", 1).put("streamId", intent.streamId).put("taskId", intent.taskId).put("sessionId",
                intent.sessionId).put("generation", intent.generation).put("accountEpoch", intent.accountEpoch).put("accountScopeId",
                intent.accountScopeId).put("workspaceGrantId", intent.workspaceGrantId).put("seq", seq).put("kind", kind);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks.
            encodeToString = Base64.encodeToString(payload, Base64.NO_WRAP);
            if (kind.equals("exit")) {
                SetUtils.setOf(new String[]{"exitCode", "cleanupState", "cleanupConfirmed"});
            }
            return put.put("payloadBase64", encodeToString);
        }
    }

    public static boolean sameStreamIdentity(ExecutionIntent intent, ExecutionIntent other) {
        // Only identity fields are compared, so seq, kind and payload play no part; a null string
        // field in intent throws NullPointerException.
        return intent.streamId.equals(other.streamId) && intent.taskId.equals(other.taskId) && intent.sessionId.equals(other.sessionId)
                && intent.generation == other.generation && intent.accountEpoch == other.accountEpoch
                && intent.accountScopeId.equals(other.accountScopeId) && intent.workspaceGrantId.equals(other.workspaceGrantId);
    }
}
