package unnamed;

public abstract class TaskExecutor {
}
