package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * One authorized call of a phone tool, with arguments already checked against the tool's shape.
 */
public final class ToolCall {
    public final String callId;
    public final String tool;
    public final String taskId;
    public final String sessionId;
    public final long generation;
    public final long accountEpoch;
    public final String accountScopeId;
    public final String argumentsSha256;
    public final long expiresAtMs;
    public final JSONObject arguments;

    private ToolCall(String callId, String tool, String taskId, String sessionId, long generation, long accountEpoch, String accountScopeId, String argumentsSha256, long expiresAtMs, JSONObject arguments) {
        this.callId = callId;
        this.tool = tool;
        this.taskId = taskId;
        this.sessionId = sessionId;
        this.generation = generation;
        this.accountEpoch = accountEpoch;
        this.accountScopeId = accountScopeId;
        this.argumentsSha256 = argumentsSha256;
        this.expiresAtMs = expiresAtMs;
        this.arguments = arguments;
    }

    /**
     * Throws IllegalArgumentException for an unknown tool, arguments of the wrong shape, or an
     * expired call.
     */
    public static ToolCall create(String callId, String tool, String taskId, String sessionId, long generation, long accountEpoch, String accountScopeId, String argumentsSha256, long expiresAtMs, JSONObject arguments) {
        Set<String> keys = new HashSet<>();
        for (Iterator<String> it = arguments.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        Object action = arguments.opt("action");
        boolean valid;
        switch (tool) {
            case "phone.status":
                valid = keys.isEmpty();
                break;
            case "phone.observe":
                valid = keys.isEmpty() || keys.equals(Set.of("screenshot")) && arguments.opt("screenshot") instanceof Boolean;
                break;
            case "phone.open_app":
                valid = keys.equals(Set.of("packageName")) && arguments.opt("packageName") instanceof String name && name.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+");
                break;
            case "phone.act":
                valid = "back".equals(action) || "home".equals(action) ? keys.equals(Set.of("action"))
                        : "tap".equals(action) ? keys.equals(Set.of("action", "x", "y")) && ints(arguments, "x", "y")
                        : "swipe".equals(action) ? keys.equals(Set.of("action", "fromX", "fromY", "toX", "toY")) && ints(arguments, "fromX", "fromY", "toX", "toY")
                        : "text".equals(action) && keys.equals(Set.of("action", "text")) && arguments.opt("text") instanceof String;
                break;
            case "phone.command":
                valid = arguments.opt("command") instanceof String command && !command.isEmpty() && command.length() <= 4096
                        && (keys.equals(Set.of("command")) || keys.equals(Set.of("command", "timeoutMs")) && arguments.opt("timeoutMs") instanceof Integer timeoutMs && timeoutMs >= 1 && timeoutMs <= 60000);
                break;
            default:
                valid = false;
        }
        if (!valid || expiresAtMs <= System.currentTimeMillis()) {
            Guards.throwIllegalArgumentPlain("PHONE_INVOCATION_INVALID");
        }
        return new ToolCall(callId, tool, taskId, sessionId, generation, accountEpoch, accountScopeId, argumentsSha256, expiresAtMs, arguments);
    }

    private static boolean ints(JSONObject arguments, String... names) {
        for (String name : names) {
            if (!(arguments.opt(name) instanceof Integer value) || value < 0) {
                return false;
            }
        }
        return true;
    }
}
