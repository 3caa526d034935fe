package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's program of a userStdio session: an absolute program path, its arguments, the working
 * folder relative to the workspace and the extra environment.
 */
public final class StdioConfig {
    public static final Set KEYS = SetUtils.setOf(new String[]{"program", "arguments", "cwdRelative", "environment"});

    public final String program;
    public final List<String> arguments;
    public final String cwdRelative;
    public final Map<String, String> environment;

    public StdioConfig(String program, List<String> arguments, String cwdRelative, Map<String, String> environment) {
        this.program = program;
        this.arguments = arguments;
        this.cwdRelative = cwdRelative;
        this.environment = environment;
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("program", program).put("arguments", new JSONArray(arguments)).put("cwdRelative", cwdRelative).put("environment", new JSONObject(environment));
    }
}
