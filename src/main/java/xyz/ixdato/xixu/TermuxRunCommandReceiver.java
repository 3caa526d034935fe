/*
 * Handles the broadcast that reports the outcome of a command run through Termux. Identifying
 * extras are first validated into an ExecutionIntent. The data URI must then match that intent's
 * stream id and generation. The result bundle is classified into one state, which is written to
 * the session store, and any pending listener for the stream receives the raw bundle. If an extra
 * is missing or invalid, or the URI does not match, nothing is recorded or notified.
 */
package xyz.ixdato.xixu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

import unnamed.BridgeSessionStore;
import unnamed.ContextFolder;
import unnamed.Checks;
import unnamed.ExecutionIntent;
import unnamed.ListUtils;
import unnamed.PendingTasks;
import unnamed.StringUtils;

public final class TermuxRunCommandReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (Checks.areEqual(intent.getAction(), "xyz.ixdato.xixu.LOCAL_TOOLS_TERMUX_RESULT")) {
            BridgeSessionStore store = BridgeSessionStore.instance;
            String streamId = intent.getStringExtra("streamId");
            String errorMessage = null;
            ExecutionIntent execution = null;
            if (streamId != null) {
                String taskId = intent.getStringExtra("taskId");
                if (taskId != null) {
                    String sessionId = intent.getStringExtra("sessionId");
                    if (sessionId != null) {
                        // A missing generation or accountEpoch defaults to 0, which fails the
                        // lower bound below, so both extras are effectively required.
                        long generation = intent.getLongExtra("generation", 0L);
                        long accountEpoch = intent.getLongExtra("accountEpoch", 0L);
                        String accountScopeId = intent.getStringExtra("accountScopeId");
                        String workspaceGrantId;
                        // Both counters must be positive and below 2^53.
                        if (accountScopeId != null && (workspaceGrantId = intent.getStringExtra("workspaceGrantId")) != null
                                && 1L <= generation && generation < 9007199254740992L && 1L <= accountEpoch
                                && accountEpoch < 9007199254740992L && BridgeSessionStore.isPrintableAscii(streamId)
                                && BridgeSessionStore.isPrintableAscii(taskId) && BridgeSessionStore.isPrintableAscii(sessionId)
                                && BridgeSessionStore.isPrintableAscii(accountScopeId)
                                && BridgeSessionStore.isPrintableAscii(workspaceGrantId)) {
                            execution = new ExecutionIntent(streamId, taskId, sessionId, generation, accountEpoch,
                                    accountScopeId, workspaceGrantId);
                        }
                    }
                }
            }
            if (execution != null) {
                String resultStreamId = execution.streamId;
                Uri data = intent.getData();
                if (data != null && Checks.areEqual(data.getScheme(), "xixu-local-tools")
                        && Checks.areEqual(data.getHost(), "termux-result")
                        && Checks.areEqual(data.getPathSegments(),
                                ListUtils.listOf(new String[]{resultStreamId, String.valueOf(execution.generation)}))) {
                    Bundle result = intent.getBundleExtra("result");
                    // Presence is tracked separately because getInt's default cannot tell an
                    // absent key from a stored value.
                    boolean hasErr = result != null && result.containsKey("err");
                    boolean hasExitCode = result != null && result.containsKey("exitCode");
                    // Integer.MIN_VALUE stands for "no err" when there is no bundle; err is only
                    // read when hasErr is true.
                    int err = Integer.MIN_VALUE;
                    if (result != null) {
                        err = result.getInt("err", Integer.MIN_VALUE);
                    }
                    Integer exitCode;
                    if (hasExitCode && result != null) {
                        // exitCode stays null when the key is absent; a present but non-int value
                        // reads as -1.
                        exitCode = result.getInt("exitCode", -1);
                    } else {
                        exitCode = null;
                    }
                    if (result != null) {
                        String message = result.getString("errmsg");
                        if (message != null) {
                            // Lowercasing with Locale.ROOT makes the match below case-insensitive
                            // and independent of the device locale.
                            errorMessage = message.toLowerCase(Locale.ROOT);
                        }
                    }
                    // The result is classified in three ways. failed_known needs an err other than
                    // -1 and a message mentioning allow-external-apps, for example err 2 with
                    // "...Allow-External-Apps...". bridge_finished_without_exit_frame needs err -1
                    // and exitCode 0. Everything else, including a missing bundle, becomes
                    // termux_result_unknown.
                    if (hasErr && err != -1
                            && StringUtils.contains(errorMessage == null ? "" : errorMessage, "allow-external-apps")) {
                        BridgeSessionStore.transitionStateWithDefaults(context, execution, "failed_known", true, 16);
                    } else if (hasErr && err == -1 && hasExitCode && exitCode != null && exitCode.intValue() == 0) {
                        store.transitionState(context, execution, "bridge_finished_without_exit_frame", false, exitCode,
                                false);
                    } else {
                        store.transitionState(context, execution, "termux_result_unknown", false, exitCode, false);
                    }
                    // The listener is notified after the state transition and may receive a null
                    // bundle; when no listener is registered for the stream, nothing more happens.
                    ContextFolder listener = PendingTasks.byStreamId.get(resultStreamId);
                    if (listener != null) {
                        listener.onResult(execution, result);
                    }
                }
            }
        }
    }
}
