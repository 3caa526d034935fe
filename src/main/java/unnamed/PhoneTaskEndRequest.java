package unnamed;

/**
 * The identity of the phone task a caller asks to end.
 */
public final class PhoneTaskEndRequest {
    public final String taskId;
    public final long generation;
    public final long accountEpoch;
    public final String accountScopeId;

    public PhoneTaskEndRequest(String taskId, long generation, long accountEpoch, String accountScopeId) {
        this.taskId = taskId;
        this.generation = generation;
        this.accountEpoch = accountEpoch;
        this.accountScopeId = accountScopeId;
    }
}
