/*
 * Runs one of two phone-task operations against a LocalToolsBridge, guarded by its stateLock.
 * Variant 0 binds a PhoneTaskScope as the bridge's active task; any other variant ends the active
 * task described by a PhoneTaskEndRequest. Both paths change state under the lock, call the host
 * bridge outside it, then reconcile pendingCleanup and cleanupUnknown according to the outcome. A
 * set cleanupUnknown makes later binds and ends throw until it is cleared. Checked exceptions
 * escape call through rethrow.
 */
package unnamed;

public final class PhoneTaskCallable implements Callable {
    /**
     * 0 selects bindTask; every other value selects the end path, and task must then be a
     * PhoneTaskEndRequest.
     */
    public final int variant;
    public final LocalToolsBridge bridge;
    /**
     * A PhoneTaskScope for variant 0 and a PhoneTaskEndRequest otherwise; it is cast in bindTask
     * or call.
     */
    public final Object task;

    public PhoneTaskCallable(LocalToolsBridge bridge, Object task, int variant) {
        this.variant = variant;
        this.bridge = bridge;
        this.task = task;
    }

    private final Object bindTask() throws DetailedIOException, PhoneException {
        LocalToolsBridge localToolsBridge = this.bridge;
        PhoneTaskScope phoneTaskScope2 = (PhoneTaskScope) this.task;
        // Checks run in order: shutdown first, then the cleanup flags, then an existing active or
        // starting scope. Only when none hold is this scope reserved as startingScope, so two
        // concurrent binds cannot both reach beginTask.
        synchronized (localToolsBridge.stateLock) {
            if (localToolsBridge.shuttingDown) {
                throw new DetailedIOException("PHONE_BRIDGE_CLOSED");
            } else if (localToolsBridge.pendingCleanup) {
                throw new DetailedIOException("PHONE_TASK_CLEANUP_PENDING");
            } else if (localToolsBridge.cleanupUnknown) {
                throw new DetailedIOException("PHONE_TASK_CLEANUP_UNKNOWN");
            } else if (localToolsBridge.activeScope != null) {
                throw new DetailedIOException("PHONE_TASK_ALREADY_ACTIVE");
            } else if (localToolsBridge.startingScope != null) {
                throw new DetailedIOException("PHONE_TASK_BEGIN_PENDING");
            } else {
                localToolsBridge.startingScope = phoneTaskScope2;
            }
        }
        PhoneHostStatus hostStatus;
        try {
            // beginTask runs without the lock held, while the startingScope reservation keeps
            // other binds out in the meantime.
            hostStatus = localToolsBridge.currentBridge().beginTask(phoneTaskScope2);
        } catch (PhoneException e) {
            // Only reservations that belong to this scope are cleared. A PhoneException marks
            // cleanup unknown only when its resultKnown is false.
            synchronized (localToolsBridge.stateLock) {
                PhoneTaskScope phoneTaskScope5 = localToolsBridge.startingScope;
                if (phoneTaskScope5 != null && LocalToolsBridge.sameScope(phoneTaskScope5, phoneTaskScope2)) {
                    localToolsBridge.startingScope = null;
                }
                PhoneTaskScope phoneTaskScope6 = localToolsBridge.pendingScope;
                if (phoneTaskScope6 != null && LocalToolsBridge.sameScope(phoneTaskScope6, phoneTaskScope2)) {
                    localToolsBridge.pendingScope = null;
                }
                if (!e.resultKnown) {
                    localToolsBridge.cleanupUnknown = true;
                }
            }
            // Called after the lock is released; for an unknown result the scope is then recorded
            // as cleanupUnknown, and the original exception is rethrown.
            localToolsBridge.shutdownCleanupIfIdle();
            if (!e.resultKnown) {
                localToolsBridge.updateState(phoneTaskScope2, "cleanupUnknown");
            }
            throw e;
        } catch (Exception e2) {
            synchronized (localToolsBridge.stateLock) {
                PhoneTaskScope phoneTaskScope7 = localToolsBridge.startingScope;
                if (phoneTaskScope7 != null && LocalToolsBridge.sameScope(phoneTaskScope7, phoneTaskScope2)) {
                    localToolsBridge.startingScope = null;
                }
                PhoneTaskScope phoneTaskScope8 = localToolsBridge.pendingScope;
                if (phoneTaskScope8 != null && LocalToolsBridge.sameScope(phoneTaskScope8, phoneTaskScope2)) {
                    localToolsBridge.pendingScope = null;
                }
                localToolsBridge.cleanupUnknown = true;
            }
            localToolsBridge.shutdownCleanupIfIdle();
            localToolsBridge.updateState(phoneTaskScope2, "cleanupUnknown");
            throw e2;
        }
        String str;
        synchronized (localToolsBridge.stateLock) {
            PhoneTaskScope phoneTaskScope3 = localToolsBridge.pendingScope;
            // ending is true when pendingScope holds this same scope; that reservation is cleared
            // only in that case.
            boolean ending = phoneTaskScope3 != null && LocalToolsBridge.sameScope(phoneTaskScope3, phoneTaskScope2);
            PhoneTaskScope phoneTaskScope4 = localToolsBridge.startingScope;
            if (phoneTaskScope4 != null && LocalToolsBridge.sameScope(phoneTaskScope4, phoneTaskScope2)) {
                localToolsBridge.startingScope = null;
            }
            if (ending) {
                localToolsBridge.pendingScope = null;
            }
            // Case order matters. A matching pendingScope wins even if the host status also
            // mismatches; next comes a host mismatch, then leftover cleanup or an active scope;
            // only the last branch binds. For example, a matching host status with no flags set
            // and no active scope gives active.
            if (ending) {
                localToolsBridge.pendingCleanup = true;
                if (!LocalToolsBridge.hostMatchesScope(hostStatus, phoneTaskScope2)) {
                    localToolsBridge.cleanupUnknown = true;
                }
                str = "ending";
            } else if (!LocalToolsBridge.hostMatchesScope(hostStatus, phoneTaskScope2)) {
                localToolsBridge.pendingCleanup = true;
                localToolsBridge.cleanupUnknown = true;
                str = "mismatch";
            } else if (localToolsBridge.pendingCleanup || localToolsBridge.cleanupUnknown || localToolsBridge.activeScope != null) {
                localToolsBridge.pendingCleanup = true;
                localToolsBridge.cleanupUnknown = true;
                str = "busy";
            } else {
                localToolsBridge.activeScope = phoneTaskScope2;
                str = "active";
            }
        }
        // Any state other than "ending", "mismatch" or "busy" means the task is now bound.
        if (!str.equals("ending") && !str.equals("mismatch") && !str.equals("busy")) {
            localToolsBridge.shutdownCleanupIfIdle();
            localToolsBridge.updateState(phoneTaskScope2, "active");
            return LocalToolsBridge.toStatusMap(hostStatus);
        }
        BridgeSession bridgeSession = localToolsBridge.activeSession;
        // The active session is passed to scheduleCleanup only when its scope matches this one;
        // otherwise null is passed.
        localToolsBridge.scheduleCleanup(phoneTaskScope2, bridgeSession == null || !LocalToolsBridge.sameScope(phoneTaskScope2, bridgeSession.scope) ? null : bridgeSession);
        localToolsBridge.shutdownCleanupIfIdle();
        // Error codes: "ending" gives PHONE_TASK_CLOSING, "mismatch" gives
        // PHONE_TASK_SCOPE_MISMATCH with resultKnown false, and "busy" gives PHONE_TASK_SCOPE_BUSY.
        if (!str.equals("ending")) {
            if (str.equals("mismatch")) {
                throw new PhoneException("PHONE_TASK_SCOPE_MISMATCH",
                        "The confirmed phone task could not be bound; cleanup is pending.", false);
            }
            Guards.throwFailure("PHONE_TASK_SCOPE_BUSY");
            return null;
        }
        Guards.throwFailure("PHONE_TASK_CLOSING");
        return null;
    }

    @Override
    public final Object call() {
        try {
            switch (this.variant) {
                case 0:
                    return bindTask();
                default: {
                    LocalToolsBridge localToolsBridge2 = this.bridge;
                    PhoneTaskEndRequest endRequest = (PhoneTaskEndRequest) this.task;
                    PhoneTaskScope phoneTaskScope9;
                    synchronized (localToolsBridge2.stateLock) {
                        phoneTaskScope9 = localToolsBridge2.activeScope;
                        // The request must match the active scope on all four fields: taskId,
                        // generation, accountEpoch and accountScopeId.
                        if (phoneTaskScope9 == null || !(Checks.areEqual(phoneTaskScope9.taskId, endRequest.taskId) && phoneTaskScope9.generation == endRequest.generation && phoneTaskScope9.accountEpoch == endRequest.accountEpoch && Checks.areEqual(phoneTaskScope9.accountScopeId, endRequest.accountScopeId))) {
                            throw new DetailedIOException("PHONE_SCOPE_MISMATCH");
                        }
                        // The flag checks come after the scope match, so a wrong request reports
                        // PHONE_SCOPE_MISMATCH even while cleanup is pending.
                        if (localToolsBridge2.pendingCleanup) {
                            throw new DetailedIOException("PHONE_TASK_CLEANUP_PENDING");
                        }
                        if (localToolsBridge2.cleanupUnknown) {
                            throw new DetailedIOException("PHONE_TASK_CLEANUP_UNKNOWN");
                        }
                        // Clearing activeScope and setting pendingCleanup in one locked step means
                        // a concurrent bind sees cleanup pending and throws
                        // PHONE_TASK_CLEANUP_PENDING instead of binding in the middle of the end.
                        localToolsBridge2.activeScope = null;
                        localToolsBridge2.pendingCleanup = true;
                    }
                    try {
                        try {
                            // If endTask throws, forceEndTask is tried once and its own failure is
                            // ignored. Either way, the result is reported as a PhoneException with
                            // resultKnown false, since that cleanup cannot be confirmed.
                            localToolsBridge2.currentBridge().endTask(phoneTaskScope9);
                        } catch (Exception unused) {
                            try {
                                localToolsBridge2.currentBridge().forceEndTask(phoneTaskScope9);
                            } catch (Exception unused2) {
                            }
                            throw new PhoneException("PHONE_TASK_CLEANUP_UNKNOWN", "The previous phone task cleanup could not be confirmed.", false);
                        }
                    } catch (Throwable th) {
                        synchronized (localToolsBridge2.stateLock) {
                            localToolsBridge2.pendingCleanup = false;
                            localToolsBridge2.cleanupUnknown = true;
                        }
                        throw th;
                    }
                    synchronized (localToolsBridge2.stateLock) {
                        // Success clears only pendingCleanup; cleanupUnknown was checked to be
                        // false at entry.
                        localToolsBridge2.pendingCleanup = false;
                    }
                    localToolsBridge2.updateState(phoneTaskScope9, "end_requested");
                    // Returns a freshly built host status; the endTask call's return value is not
                    // used.
                    return LocalToolsBridge.toStatusMap(localToolsBridge2.currentBridge().buildStatus());
                }
            }
        } catch (Throwable thrown) {
            // Both paths can throw checked exceptions, and rethrow passes them through unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is and no
        // RuntimeException is ever returned.
        throw (T) thrown;
    }
}
