package unnamed;

/**
 * The task the host holds for this app; payload is the per-task token sent with every task call.
 * Bindings are compared by identity.
 */
public final class TaskBinding {
    public final String taskId;
    public final String payload;

    public TaskBinding(String taskId, String payload) {
        this.taskId = taskId;
        this.payload = payload;
    }
}
