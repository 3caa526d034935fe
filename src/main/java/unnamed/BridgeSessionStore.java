/*
 * Persists the lifecycle of a single bridge stream in the "local_tools_bridge_v1"
 * SharedPreferences file, so it outlives the process and reboots. beginSession records a new
 * stream's identity digests, generation and epoch, and marks it "starting". transitionState later
 * rewrites the state only for the same stream id and scope digest. snapshotJson exports every
 * stored key as JSON. beginSession and snapshotJson first run reconcileState, which compares the
 * stored boot count and elapsed-realtime clock with the current ones and marks an unfinished
 * stream "process_terminated_after_reboot". Instance methods synchronize on the singleton, so
 * read-then-write sequences on the preferences do not interleave.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeSessionStore {
    public static final BridgeSessionStore instance;
    /**
     * reconcileState leaves these states untouched once cleanup_confirmed is true.
     */
    public static final Set<String> terminalStates;
    
    static {
        instance = new BridgeSessionStore();
        terminalStates = SetUtils.setOf(new String[] { "exited", "failed_known", "process_terminated_after_reboot" });
    }
    
    /**
     * Returns null when the global "boot_count" setting is missing (default -1), negative, or its
     * read throws, so callers handle every unknown case the same way.
     */
    public static Long readBootCount(final Context context) {
        try {
            final int bootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
            if (bootCount >= 0) {
                return (long) bootCount;
            }
        }
        catch (final Exception ex) {
        }
        return null;
    }
    
    /**
     * Refuses to start unless StreamUtils.isStateAllowed accepts the reconciled stored state with
     * its cleanup and termination flags. It then overwrites every per-stream key in one editor and
     * returns whether the commit succeeded.
     */
    public final synchronized boolean beginSession(final Context context, final ExecutionIntent executionIntent) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("local_tools_bridge_v1", 0);
        // Reconciling first means a stream cut off by a reboot is already marked terminated before
        // the admission check reads its state.
        reconcileState(context, sharedPreferences);
        final String state = sharedPreferences.getString("state", "idle");
        if (!StreamUtils.isStateAllowed(state == null ? "idle" : state, sharedPreferences.getBoolean("cleanup_confirmed", false), sharedPreferences.getBoolean("process_terminated", false))) {
            return false;
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit().putString("stream", executionIntent.streamId).putString("scope_digest", computeScopeDigest(executionIntent));
        // The account scope id is stored only as its SHA-256 hex digest, never as raw text.
        final byte[] accountBytes = executionIntent.accountScopeId.getBytes(Encodings.UTF_8);
        // Clearing exit code, reboot notes and legacy observations, and recording the current
        // elapsed realtime, gives reconcileState a fresh baseline for this stream.
        final SharedPreferences.Editor edit = editor.putString("account_digest", sha256Hex(accountBytes)).putLong("generation", executionIntent.generation).putLong("account_epoch", executionIntent.accountEpoch).putString("state", "starting").putBoolean("result_known", false).putBoolean("process_terminated", false).remove("exit_code").remove("state_before_reboot").remove("legacy_observed_boot_count").remove("legacy_observed_elapsed_realtime_ms").putBoolean("cleanup_confirmed", false).putLong("last_elapsed_realtime_ms", SystemClock.elapsedRealtime());
        final Long bootCount = readBootCount(context);
        // An unreadable boot count removes any old value, so a count left by an earlier stream is
        // never compared against this one.
        if (bootCount == null) {
            edit.remove("boot_count");
        }
        else {
            edit.putLong("boot_count", bootCount);
        }
        return edit.commit();
    }
    
    public final synchronized JSONObject snapshotJson(final Context context) {
        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("local_tools_bridge_v1", 0);
            reconcileState(context, sharedPreferences);
            // Missing keys come out as defaults: null strings, 0 for generation and epoch, -1 for
            // clock values, false for flags. exitCode is JSON null unless a code was stored.
            return new JSONObject().put("streamId", sharedPreferences.getString("stream", null)).put("scopeDigest", sharedPreferences.getString("scope_digest", null)).put("accountDigest", sharedPreferences.getString("account_digest", null)).put("generation", sharedPreferences.getLong("generation", 0L)).put("accountEpoch", sharedPreferences.getLong("account_epoch", 0L)).put("state", sharedPreferences.getString("state", "idle")).put("resultKnown", sharedPreferences.getBoolean("result_known", false)).put("exitCode", sharedPreferences.contains("exit_code") ? Integer.valueOf(sharedPreferences.getInt("exit_code", -1)) : JSONObject.NULL).put("cleanupConfirmed", sharedPreferences.getBoolean("cleanup_confirmed", false)).put("processTerminated", sharedPreferences.getBoolean("process_terminated", false)).put("stateBeforeReboot", sharedPreferences.getString("state_before_reboot", null)).put("bootCount", sharedPreferences.getLong("boot_count", -1L)).put("lastElapsedRealtimeMs", sharedPreferences.getLong("last_elapsed_realtime_ms", -1L));
        }
        catch (final JSONException ex) {
            // sneakyThrow rethrows the JSONException unchanged as if it were unchecked. The throw
            // keyword only ends the method without a return value.
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * Writes only when the stored stream id and scope digest both match the intent,
     * process_terminated is false, and StreamUtils.isStateAllowed rejects the current state.
     * Otherwise it returns false without writing.
     */
    public final synchronized boolean transitionState(final Context context, final ExecutionIntent executionIntent, final String state, final boolean resultKnown, final Integer exitCode, final boolean cleanupConfirmed) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("local_tools_bridge_v1", 0);
        // The scope digest is recomputed from the intent, so any change in its seven fields makes
        // the match fail.
        if (Checks.areEqual(sharedPreferences.getString("stream", null), executionIntent.streamId) && Checks.areEqual(sharedPreferences.getString("scope_digest", null), computeScopeDigest(executionIntent))) {
            final String stored = sharedPreferences.getString("state", "idle");
            final String currentState = stored == null ? "idle" : stored;
            final boolean storedCleanupConfirmed = sharedPreferences.getBoolean("cleanup_confirmed", false);
            if (!sharedPreferences.getBoolean("process_terminated", false) && !StreamUtils.isStateAllowed(currentState, storedCleanupConfirmed, sharedPreferences.getBoolean("process_terminated", false))) {
                final SharedPreferences.Editor editor = sharedPreferences.edit().putString("state", state).putBoolean("result_known", resultKnown).putBoolean("cleanup_confirmed", cleanupConfirmed).putLong("last_elapsed_realtime_ms", SystemClock.elapsedRealtime());
                // A null exit code leaves any earlier stored exit_code in place.
                if (exitCode != null) {
                    editor.putInt("exit_code", exitCode);
                }
                return editor.commit();
            }
            return false;
        }
        return false;
    }
    
    // Default-argument variant: no exit code, cleanup confirmed unless bit 0x20 of the mask is set.
    public static void transitionStateWithDefaults(final Context context, final ExecutionIntent executionIntent, final String state, final boolean resultKnown, final int defaultsMask) {
        final boolean cleanupConfirmed = (defaultsMask & 0x20) == 0;
        // The boolean result of transitionState is discarded here.
        instance.transitionState(context, executionIntent, state, resultKnown, null, cleanupConfirmed);
    }

    // Marks an active stream as terminated when the device rebooted since it was last recorded.
    public static void reconcileState(final Context context, final SharedPreferences sharedPreferences) {
        final String string = sharedPreferences.getString("state", "idle");
        String state;
        if (string == null) {
            state = "idle";
        }
        else {
            state = string;
        }
        // Skips idle, terminal states whose cleanup is confirmed, and streams already marked
        // terminated after reboot, so a detected reboot is never applied twice.
        if (!state.equals("idle") && (!BridgeSessionStore.terminalStates.contains(state) || !sharedPreferences.getBoolean("cleanup_confirmed", false)) && (!state.equals("process_terminated_after_reboot") || !sharedPreferences.getBoolean("process_terminated", false))) {
            final String streamId = sharedPreferences.getString("stream", null);
            if (streamId != null) {
                final String scopeDigest = sharedPreferences.getString("scope_digest", null);
                if (scopeDigest != null) {
                    final String accountDigest = sharedPreferences.getString("account_digest", null);
                    // Any malformed stored field ends reconciliation without changes. That covers
                    // a stream id outside 1–128 printable characters, a digest that is not 64
                    // lowercase hex characters, or a generation or epoch outside 1 to 2^53 - 1.
                    if (accountDigest != null && isPrintableAscii(streamId)) {
                        final Pattern scopePattern = Pattern.compile("[0-9a-f]{64}");
                        if (scopePattern.matcher(scopeDigest).matches()) {
                            final Pattern accountPattern = Pattern.compile("[0-9a-f]{64}");
                            if (accountPattern.matcher(accountDigest).matches()) {
                                final long generation = sharedPreferences.getLong("generation", 0L);
                                if (1L <= generation && generation < 9007199254740992L) {
                                    final long accountEpoch = sharedPreferences.getLong("account_epoch", 0L);
                                    if (1L <= accountEpoch && accountEpoch < 9007199254740992L) {
                                        final long elapsedRealtime = SystemClock.elapsedRealtime();
                                        final Long bootCount = readBootCount(context);
                                        // Legacy keys exist only after an earlier pass found no
                                        // baseline. boot_count, or last_elapsed_realtime_ms when
                                        // no legacy key exists, counts as the current observation
                                        // and takes precedence.
                                        final boolean hasLegacyObservation = sharedPreferences.contains("legacy_observed_boot_count") || sharedPreferences.contains("legacy_observed_elapsed_realtime_ms");
                                        final boolean hasCurrentObservation = sharedPreferences.contains("boot_count") || (!hasLegacyObservation && sharedPreferences.contains("last_elapsed_realtime_ms"));
                                        Long storedBootCount;
                                        if (hasCurrentObservation && sharedPreferences.contains("boot_count")) {
                                            final long value = sharedPreferences.getLong("boot_count", -1L);
                                            // Negative stored values count as absent.
                                            storedBootCount = value < 0L ? null : value;
                                        }
                                        else if (hasLegacyObservation && sharedPreferences.contains("legacy_observed_boot_count")) {
                                            final long value = sharedPreferences.getLong("legacy_observed_boot_count", -1L);
                                            storedBootCount = value < 0L ? null : value;
                                        }
                                        else {
                                            storedBootCount = null;
                                        }
                                        Long storedElapsedRealtime;
                                        if (hasCurrentObservation && sharedPreferences.contains("last_elapsed_realtime_ms")) {
                                            final long value = sharedPreferences.getLong("last_elapsed_realtime_ms", -1L);
                                            storedElapsedRealtime = value < 0L ? null : value;
                                        }
                                        else if (!hasLegacyObservation || !sharedPreferences.contains("legacy_observed_elapsed_realtime_ms")) {
                                            storedElapsedRealtime = null;
                                        }
                                        else {
                                            final long value = sharedPreferences.getLong("legacy_observed_elapsed_realtime_ms", -1L);
                                            storedElapsedRealtime = value < 0L ? null : value;
                                        }
                                        // With no usable baseline, the current boot count and
                                        // clock are saved under the legacy keys and nothing is
                                        // marked; the next call compares against them.
                                        if (storedBootCount == null && storedElapsedRealtime == null) {
                                            final SharedPreferences.Editor edit = sharedPreferences.edit();
                                            if (bootCount == null) {
                                                edit.remove("legacy_observed_boot_count");
                                            }
                                            else {
                                                edit.putLong("legacy_observed_boot_count", bootCount);
                                            }
                                            if (elapsedRealtime < 0L) {
                                                edit.remove("legacy_observed_elapsed_realtime_ms");
                                            }
                                            else {
                                                edit.putLong("legacy_observed_elapsed_realtime_ms", elapsedRealtime);
                                            }
                                            edit.commit();
                                            return;
                                        }
                                        // Elapsed realtime restarts at boot, so a lower reading
                                        // means a restart: for example, stored 500000 ms against
                                        // 12000 ms now. A boot count above the stored one also
                                        // means a restart.
                                        if (elapsedRealtime >= 0L && ((storedElapsedRealtime != null && storedElapsedRealtime >= 0L && elapsedRealtime < storedElapsedRealtime) || (storedBootCount != null && bootCount != null && bootCount > storedBootCount))) {
                                            // The previous state is kept in state_before_reboot,
                                            // and the clock baseline is refreshed to now.
                                            sharedPreferences.edit().putString("state_before_reboot", state).putString("state", "process_terminated_after_reboot").putBoolean("process_terminated", true).putLong("last_elapsed_realtime_ms", elapsedRealtime).commit();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    public static String computeScopeDigest(final ExecutionIntent executionIntent) {
        // NUL separators keep neighbouring fields apart: "ab"+"c" and "a"+"bc" yield different
        // joined strings and so different digests.
        final String joined = String.join("\0", ListUtils.listOf(new String[] { executionIntent.streamId, executionIntent.taskId, executionIntent.sessionId, String.valueOf(executionIntent.generation), String.valueOf(executionIntent.accountEpoch), executionIntent.accountScopeId, executionIntent.workspaceGrantId }));
        return sha256Hex(joined.getBytes(Encodings.UTF_8));
    }
    
    public static String sha256Hex(final byte[] array) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(array);
            final StringBuilder builder = new StringBuilder();
            for (final byte value : digest) {
                // Each byte becomes two lowercase hex digits (a byte of -1 gives "ff"), so the
                // result is the 64-character form that reconcileState's pattern checks.
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        }
        catch (final NoSuchAlgorithmException ex) {
            throw sneakyThrow(ex);
        }
    }
    
    public static boolean isPrintableAscii(final String value) {
        // Accepts lengths 1 to 128 only; an empty string fails here.
        if (1 > value.length() || value.length() >= 129) {
            return false;
        }
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            // Allows '!' through '~' only, so spaces and control characters fail; "ab c" returns
            // false.
            if (!('!' <= c && c < '\u007f')) {
                return false;
            }
        }
        return true;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
