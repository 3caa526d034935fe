package unnamed;

/**
 * The phone host's state as reported to the app: local fields merged with the host's last answer.
 * taskId and errorCode are "" when there is none.
 */
public final class PhoneHostStatus {
    public String phase;
    public boolean wirelessSupported;
    public boolean paired;
    public boolean connected;
    public boolean setupDiscoveryActive;
    public int pairingPort;
    public int connectPort;
    public String componentVersion;
    public String taskId;
    public long taskGeneration;
    public long accountEpoch;
    public String accountScopeId;
    public boolean taskPaused;
    public boolean takeover;
    public long eventGeneration;
    public String errorCode;
}
