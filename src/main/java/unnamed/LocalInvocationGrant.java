/*
 * Holds one authorized tool call and checks a JSON envelope against it. isValidFor runs a fixed
 * chain of checks and returns false at the first failure: capability gate, exact key sets,
 * parseable canonical arguments, an allowed tool, agreement among authorization, envelope, grant
 * and ExecutionIntent, a recomputed SHA-256, argument equivalence, expiry and printable
 * identifiers. equals, hashCode and toString cover all nine fields.
 */
package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalInvocationGrant {
    /**
     * The envelope must carry exactly these five top-level keys; one extra or missing key fails
     * the first key-set comparison.
     */
    public static final Set ENVELOPE_KEYS = SetUtils.setOf(new String[]{"authorization", "tool", "arguments", "canonicalArgumentsJson", "argumentsSha256"});
    
    /**
     * The authorization object must carry exactly these nine keys, one per grant field.
     */
    public static final Set AUTHORIZATION_KEYS = SetUtils.setOf(new String[]{"callId", "taskId", "generation", "accountEpoch", "accountScopeId", "tool", "canonicalArgumentsJson", "argumentsSha256", "expiresAtMs"});
    
    /**
     * Only a JSON parse failure of canonicalArgumentsJson is caught and mapped to false; other
     * exceptions leave the method.
     */
    public final boolean isValidFor(ExecutionIntent intent, JSONObject envelope, Capabilities capabilities) throws IOException, NoSuchAlgorithmException {
        if (!capabilities.deviceControl) {
            return false;
        }
        
        // Set.equals compares contents regardless of order, so the insertion order kept by toSet
        // does not matter here.
        if (!CollectionHelpers.toSet(CollectionHelpers.asSequence(envelope.keys())).equals(ENVELOPE_KEYS)) {
            return false;
        }
        
        JSONObject authJson = envelope.optJSONObject("authorization");
        if (authJson == null) {
            return false;
        }
        
        JSONObject args = envelope.optJSONObject("arguments");
        if (args == null) {
            return false;
        }
        
        String tool = envelope.optString("tool");
        String hash = envelope.optString("argumentsSha256");
        String argsStr = envelope.optString("canonicalArgumentsJson");
        
        JSONObject argsJson = null;
        try {
            // The canonical argument string must itself be a JSON object, parsed so it can be
            // compared structurally with the arguments object below.
            argsJson = new JSONObject(argsStr);
        } catch (JSONException e) {
            return false;
        }
        
        // The tool must be one of these five names and also equal the grant's tool.
        if (!SetUtils.setOf(new String[]{"phone.observe", "phone.open_app", "phone.act", "phone.status", "phone.command"}).contains(tool)) {
            return false;
        }
        
        if (!Checks.areEqual(tool, this.tool)) {
            return false;
        }
        
        if (!CollectionHelpers.toSet(CollectionHelpers.asSequence(authJson.keys())).equals(AUTHORIZATION_KEYS)) {
            return false;
        }
        
        String aCallId = authJson.optString("callId");
        if (!Checks.areEqual(aCallId, this.callId)) {
            return false;
        }
        
        String aTaskId = authJson.optString("taskId");
        // The task id must agree three ways: authorization, grant and intent.
        if (!Checks.areEqual(aTaskId, this.taskId) || !this.taskId.equals(intent.taskId)) {
            return false;
        }
        
        // A missing or non-numeric generation reads as -1, and the value must equal both the
        // grant's and the intent's generation.
        long aGen = authJson.optLong("generation", -1L);
        if (aGen != this.generation || this.generation != intent.generation) {
            return false;
        }
        
        long aEpoch = authJson.optLong("accountEpoch", -1L);
        if (aEpoch != this.accountEpoch || this.accountEpoch != intent.accountEpoch) {
            return false;
        }
        
        String aScope = authJson.optString("accountScopeId");
        if (!Checks.areEqual(aScope, this.accountScopeId) || !this.accountScopeId.equals(intent.accountScopeId)) {
            return false;
        }
        
        String aTool = authJson.optString("tool");
        // Compared against the envelope tool, which already equals the grant's tool, so all three
        // agree.
        if (!Checks.areEqual(aTool, tool)) {
            return false;
        }
        
        String aStr = authJson.optString("canonicalArgumentsJson");
        // The canonical JSON text must be identical as a string in the authorization, the envelope
        // and the grant.
        if (!Checks.areEqual(aStr, this.canonicalArgumentsJson) || !Checks.areEqual(argsStr, this.canonicalArgumentsJson)) {
            return false;
        }
        
        String aHash = authJson.optString("argumentsSha256");
        if (!Checks.areEqual(aHash, this.argumentsSha256) || !Checks.areEqual(hash, this.argumentsSha256)) {
            return false;
        }
        
        // The stored digest is checked against the content: the SHA-256 hex of the canonical
        // JSON's UTF-8 bytes is recomputed and must equal it. String.equals makes this comparison
        // case-sensitive.
        byte[] bytes = this.canonicalArgumentsJson.getBytes(Encodings.UTF_8);
        if (!BridgeSessionStore.sha256Hex(bytes).equals(this.argumentsSha256)) {
            return false;
        }
        
        // The parsed canonical arguments must match the structured arguments object, as decided by
        // ParcelWriter.argumentsMatch.
        if (!ParcelWriter.argumentsMatch(argsJson, args)) {
            return false;
        }
        
        // A missing expiry reads as 0 and must still equal the grant's expiresAtMs.
        long aExp = authJson.optLong("expiresAtMs", 0L);
        if (aExp != this.expiresAtMs) {
            return false;
        }
        // An expiry equal to the current time already counts as expired: with expiresAtMs 1000 and
        // a clock reading 1000, 1000 <= 1000 returns false.
        if (this.expiresAtMs <= System.currentTimeMillis()) {
            return false;
        }
        
        if (!BridgeSessionStore.isPrintableAscii(this.callId) || !BridgeSessionStore.isPrintableAscii(this.taskId)) {
            return false;
        }
        
        return true;
    }
    
    public final String callId;
    public final String taskId;
    public final long generation;
    public final long accountEpoch;
    public final String accountScopeId;
    public final String tool;
    public final String canonicalArgumentsJson;
    public final String argumentsSha256;
    public final long expiresAtMs;
    
    public LocalInvocationGrant(String callId, String taskId, long generation, long accountEpoch, String accountScopeId, String tool, String canonicalArgumentsJson, String argumentsSha256, long expiresAtMs) {
        this.callId = callId;
        this.taskId = taskId;
        this.generation = generation;
        this.accountEpoch = accountEpoch;
        this.accountScopeId = accountScopeId;
        this.tool = tool;
        this.canonicalArgumentsJson = canonicalArgumentsJson;
        this.argumentsSha256 = argumentsSha256;
        this.expiresAtMs = expiresAtMs;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj instanceof LocalInvocationGrant other && this.callId.equals(other.callId) && this.taskId.equals(other.taskId) && this.generation == other.generation && this.accountEpoch == other.accountEpoch && this.accountScopeId.equals(other.accountScopeId) && this.tool.equals(other.tool) && this.canonicalArgumentsJson.equals(other.canonicalArgumentsJson) && this.argumentsSha256.equals(other.argumentsSha256) && this.expiresAtMs == other.expiresAtMs;
    }
    
    @Override
    public int hashCode() {
        // Folds the nine fields in declaration order with multiplier 31, adding the last one
        // without a further multiply. These are the same fields that equals compares.
        int result = this.callId.hashCode() * 31;
        result = (result + this.taskId.hashCode()) * 31;
        result = (result + Long.hashCode(this.generation)) * 31;
        result = (result + Long.hashCode(this.accountEpoch)) * 31;
        result = (result + this.accountScopeId.hashCode()) * 31;
        result = (result + this.tool.hashCode()) * 31;
        result = (result + this.canonicalArgumentsJson.hashCode()) * 31;
        result = (result + this.argumentsSha256.hashCode()) * 31;
        result = (result + Long.hashCode(this.expiresAtMs));
        
        return result;
    }
    
    @Override
    public String toString() {
        return "LocalInvocationGrant(callId=" + this.callId + ", taskId=" + this.taskId + ", generation=" + this.generation + ", accountEpoch=" + this.accountEpoch + ", accountScopeId=" + this.accountScopeId + ", tool=" + this.tool + ", canonicalArgumentsJson=" + this.canonicalArgumentsJson + ", argumentsSha256=" + this.argumentsSha256 + ", expiresAtMs=" + this.expiresAtMs + ")";
    }
    
}
