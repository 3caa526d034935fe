package unnamed;

/**
 * Progress of one phone call, guarded by synchronizing on this object.
 */
public final class RunState {
    public boolean started;
    public boolean cancelRequested;
    public boolean finished;
}
