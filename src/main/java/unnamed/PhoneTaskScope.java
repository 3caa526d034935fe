/*
 * Carries one phone task's identity and consent as fields set once. PhoneControl.beginTask sends
 * all of them to the host and binds the task only when the reply names this taskId; later calls
 * match a scope to that binding by taskId alone.
 */
package unnamed;

import java.util.LinkedHashSet;

/**
 * One phone task as the user consented to it; the host enforces the consent fields.
 */
public final class PhoneTaskScope {
    public final String taskId;
    public final long generation;
    public final long accountEpoch;
    public final String accountScopeId;
    public final LinkedHashSet<String> apps;
    public final boolean allApplications;
    public final boolean navigationOnly;
    public final boolean allowText;
    public final boolean allowScreenshots;
    public final boolean allowShell;
    public final boolean taskWideConsent;
    /**
     * Wall-clock milliseconds: beginTask pauses the task after max(0, expiresAtMs - now), so a
     * scope expiring 60000 ms ahead is paused in a minute and one already past is paused at once.
     */
    public final long expiresAtMs;

    public PhoneTaskScope(String taskId, long generation, long accountEpoch, String accountScopeId, LinkedHashSet<String> apps, boolean allApplications, boolean navigationOnly, boolean allowText, boolean allowScreenshots, boolean allowShell, boolean taskWideConsent, long expiresAtMs) {
        this.taskId = taskId;
        this.generation = generation;
        this.accountEpoch = accountEpoch;
        this.accountScopeId = accountScopeId;
        this.apps = apps;
        this.allApplications = allApplications;
        this.navigationOnly = navigationOnly;
        this.allowText = allowText;
        this.allowScreenshots = allowScreenshots;
        this.allowShell = allowShell;
        this.taskWideConsent = taskWideConsent;
        this.expiresAtMs = expiresAtMs;
    }
}
