/*
 * Turns a raw channel argument into a LocalInvocationGrant and checks it against the current
 * ExecutionIntent. The map must carry exactly the expected keys and String fields, and its numbers
 * must pass requirePositiveLong. The grant must then match the intent's task, generation, epoch
 * and scope. It must name one of five phone tools, carry a hash equal to its arguments' SHA-256,
 * and hold a JSON object. Every failure throws the same code.
 */
package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reads an invocation grant (one authorized phone call) from a channel argument. No grant gives
 * null; anything malformed, out of scope or expired fails with INVOCATION_GRANT_INVALID.
 */
public final class GrantParser {
    public static LocalInvocationGrant parse(Object raw, ExecutionIntent scope) throws IOException, NoSuchAlgorithmException {
        if (raw == null) {
            return null;
        }
        Map map = raw instanceof Map ? (Map) raw : null;
        if (map == null || !Checks.areEqual(map.keySet(), LocalInvocationGrant.AUTHORIZATION_KEYS)) {
            throw new DetailedIOException("INVOCATION_GRANT_INVALID");
        }
        // Checking these six fields first means the String casts below cannot throw
        // ClassCastException.
        for (String key : new String[]{"callId", "taskId", "accountScopeId", "tool", "canonicalArgumentsJson", "argumentsSha256"}) {
            if (!(map.get(key) instanceof String)) {
                throw new DetailedIOException("INVOCATION_GRANT_INVALID");
            }
        }
        LocalInvocationGrant grant = new LocalInvocationGrant((String) map.get("callId"), (String) map.get("taskId"),
                LocalToolsBridge.requirePositiveLong(map.get("generation"), "INVOCATION_GRANT_INVALID", 9007199254740991L),
                LocalToolsBridge.requirePositiveLong(map.get("accountEpoch"), "INVOCATION_GRANT_INVALID", 9007199254740991L),
                (String) map.get("accountScopeId"), (String) map.get("tool"), (String) map.get("canonicalArgumentsJson"),
                (String) map.get("argumentsSha256"),
                LocalToolsBridge.requirePositiveLong(map.get("expiresAtMs"), "INVOCATION_GRANT_INVALID", 9007199254740991L));
        // The && chain stops at the first false, so the hash is computed only for grants already
        // in scope. The hash must be 64 lowercase hex characters, and expiry is strict:
        // expiresAtMs equal to the current time fails.
        boolean valid = BridgeSessionStore.isPrintableAscii(grant.callId)
                && grant.taskId.equals(scope.taskId)
                && grant.generation == scope.generation
                && grant.accountEpoch == scope.accountEpoch
                && grant.accountScopeId.equals(scope.accountScopeId)
                && SetUtils.setOf(new String[]{"phone.observe", "phone.open_app", "phone.act", "phone.status", "phone.command"}).contains(grant.tool)
                && Pattern.compile("[0-9a-f]{64}").matcher(grant.argumentsSha256).matches()
                && BridgeSessionStore.sha256Hex(grant.canonicalArgumentsJson.getBytes(Encodings.UTF_8)).equals(grant.argumentsSha256)
                && grant.expiresAtMs > System.currentTimeMillis();
        // This parse runs even when valid is already false, but it can only turn the result to
        // false. Text that is not a JSON object, such as an array, fails here.
        try {
            new JSONObject(grant.canonicalArgumentsJson);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            throw new DetailedIOException("INVOCATION_GRANT_INVALID");
        }
        return grant;
    }
}
