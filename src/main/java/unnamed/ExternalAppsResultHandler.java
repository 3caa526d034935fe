package unnamed;

import android.os.Bundle;

public final class ExternalAppsResultHandler implements ContextFolder {
    public final LocalToolsBridge bridge;
    public final BridgeSession session;

    public ExternalAppsResultHandler(LocalToolsBridge bridge, BridgeSession session) {
        this.bridge = bridge;
        this.session = session;
    }

    @Override
    public Object onResult(Object scopeArg, Object resultArg) {
        Integer errCode;
        Integer exitCode = null;
        ExecutionIntent executionIntent = (ExecutionIntent) scopeArg;
        Bundle bundle = (Bundle) resultArg;

        LocalToolsBridge localToolsBridge = this.bridge;
        BridgeSession bridgeSession = this.session;
        // Results for any other stream are ignored.
        if (FrameProtocol.sameStreamIdentity(bridgeSession.scope, executionIntent)) {
            // If terminal is already set, this session was already reported, so only the pending
            // entry is cleared.
            if (bridgeSession.terminal.get()) {
                PendingTasks.byStreamId.remove(bridgeSession.scope.streamId);
            } else {
                if (bundle != null) {
                    // A missing err key reads as 0, and exitCode stays null unless its key is
                    // present.
                    errCode = Integer.valueOf(bundle.getInt("err", 0));
                } else {
                    errCode = null;
                }
                if (bundle != null && bundle.containsKey("exitCode")) {
                    exitCode = Integer.valueOf(bundle.getInt("exitCode", -1));
                }
                BridgeSessionStore bridgeSessionStore = BridgeSessionStore.instance;
                // The state becomes failed_known only if the stored snapshot already says so;
                // otherwise it becomes unknown.
                boolean bDisabled = Checks.areEqual(bridgeSessionStore.snapshotJson(localToolsBridge.activity).optString("state"), "failed_known");
                String newState = bDisabled ? "failed_known" : "unknown";
                bridgeSession.state = newState;
                bridgeSessionStore.transitionState(localToolsBridge.activity, bridgeSession.scope, bridgeSession.state, bDisabled, exitCode, bDisabled);

                // err == -1 with exit code 0 means the process ended cleanly but sent no exit frame
                localToolsBridge.postEvent(bridgeSession, MapUtils.mapOf(new Pair[]{new Pair("event", "error"), new Pair("errorCode", bDisabled ? "TERMUX_EXTERNAL_APPS_DISABLED" : errCode == null || errCode.intValue() != -1 || exitCode == null || exitCode.intValue() != 0 ? "TERMUX_RESULT_UNKNOWN" : "EXIT_FRAME_MISSING"), new Pair("resultKnown", Boolean.valueOf(bDisabled))}));
                // Setting terminal makes any later result for this session skip the report; the
                // pending entry is dropped on both paths.
                bridgeSession.terminal.set(true);
                PendingTasks.byStreamId.remove(bridgeSession.scope.streamId);
            }
        }
        return Unit.INSTANCE;
    }
}
