package unnamed;

/**
 * The identity of one bridge stream: the stream, its task and session, the generation and account
 * epoch, the account scope and the workspace grant.
 */
public final class ExecutionIntent {
    public final String streamId;
    public final String taskId;
    public final String sessionId;
    public final long generation;
    public final long accountEpoch;
    public final String accountScopeId;
    public final String workspaceGrantId;

    public ExecutionIntent(String streamId, String taskId, String sessionId, long generation, long accountEpoch, String accountScopeId, String workspaceGrantId) {
        this.streamId = streamId;
        this.taskId = taskId;
        this.sessionId = sessionId;
        this.generation = generation;
        this.accountEpoch = accountEpoch;
        this.accountScopeId = accountScopeId;
        this.workspaceGrantId = workspaceGrantId;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof ExecutionIntent && FrameProtocol.sameStreamIdentity(this, (ExecutionIntent) obj));
    }

    @Override
    public final int hashCode() {
        return java.util.Objects.hash(streamId, taskId, sessionId, generation, accountEpoch, accountScopeId, workspaceGrantId);
    }
}
