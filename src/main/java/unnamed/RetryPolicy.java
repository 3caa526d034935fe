package unnamed;

public final class RetryPolicy {
    public RetryPolicy(int code, boolean enabled) {
    }
}
