/*
 * Holds the assets for a local tools launch and turns them into a UTF-8 JSON launch config.
 * buildLaunchConfig first picks the asset rows from launchMode: every builtin module for
 * builtinMcp, or only the process guard otherwise. It then checks that launchMode and userStdio
 * agree. Each chosen row adds one manifest entry and one Base64 payload to the JSON. equals,
 * hashCode and toString cover the three fields.
 */
package unnamed;

import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalToolsAssets {
    public final String bootstrapSource;
    /**
     * Rows sent when launchMode is builtinMcp. Every element is cast to LocalToolsAssetRow while
     * the config is built.
     */
    public final ArrayList builtinModules;
    /**
     * The single row sent for userStdio mode.
     */
    public final LocalToolsAssetRow processGuard;

    public LocalToolsAssets(String bootstrapSource, ArrayList builtinModules, LocalToolsAssetRow processGuard) {
        this.bootstrapSource = bootstrapSource;
        this.builtinModules = builtinModules;
        this.processGuard = processGuard;
    }

    /**
     * Only launchMode "builtinMcp" (userStdio must be null) or "userStdio" (userStdio must be
     * non-null) is accepted. Anything else goes to Guards.throwFailure, and null is returned only if
     * that call returns.
     */
    public final byte[] buildLaunchConfig(String workspaceRoot, Capabilities capabilities, String launchMode, JSONObject userStdio) throws JSONException {
        Iterable assets;
        // launchMode must be non-null, because equals is called on it before any check. The assets
        // are chosen before the mode is validated.
        if (launchMode.equals("builtinMcp")) {
            assets = this.builtinModules;
        } else {
            assets = Checks.singletonList(this.processGuard);
        }
        if (SetUtils.setOf(new String[]{"builtinMcp", "userStdio"}).contains(launchMode)) {
            // builtinMcp takes no user stdio config, userStdio requires one
            if (launchMode.equals("builtinMcp") == (userStdio == null)) {
                JSONArray jSONArray = new JSONArray();
                JSONObject jSONObject = new JSONObject();
                for (LocalToolsAssetRow localToolsAssetRow : (Iterable<LocalToolsAssetRow>) assets) {
                    // Each manifest entry carries the path, byte count and hash of one row, in
                    // iteration order.
                    jSONArray.put(new JSONObject().put("assetPath", localToolsAssetRow.assetPath).put("bytes", localToolsAssetRow.bytes).put("sha256", localToolsAssetRow.sha256));
                    // With Base64.NO_WRAP each payload is a single line. Payloads are
                    // keyed by assetPath, so a repeated path keeps only the last payload while the
                    // manifest lists both rows.
                    jSONObject.put(localToolsAssetRow.assetPath, Base64.encodeToString(localToolsAssetRow.payload, Base64.NO_WRAP));
                }
                // Top-level keys are workspaceRoot, capabilities (six fields copied from the
                // Capabilities object), launchMode, assetManifest and assets. entryModule and
                // userStdio are added below only when they apply.
                JSONObject put = new JSONObject().put("workspaceRoot", workspaceRoot).put("capabilities", new JSONObject().put("files", capabilities.files).put("execute", capabilities.execute).put("dependencyInstall", capabilities.dependencyInstall).put("projectRun", capabilities.projectRun).put("apkBuild", capabilities.apkBuild).put("deviceControl", capabilities.deviceControl)).put("launchMode", launchMode).put("assetManifest", jSONArray).put("assets", jSONObject);
                if (launchMode.equals("builtinMcp")) {
                    put.put("entryModule", "mcp_stdio_server");
                }
                if (userStdio != null) {
                    put.put("userStdio", userStdio);
                }
                // The JSON text is encoded as UTF-8 bytes, which the caller receives instead of a
                // String.
                return put.toString().getBytes(Encodings.UTF_8);
            }
            Guards.throwFailure("LAUNCH_CONFIG_INVALID");
            return null;
        }
        Guards.throwFailure("LAUNCH_MODE_INVALID");
        return null;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalToolsAssets)) {
            return false;
        }
        LocalToolsAssets localToolsAssets = (LocalToolsAssets) obj;
        return this.bootstrapSource.equals(localToolsAssets.bootstrapSource) && this.builtinModules.equals(localToolsAssets.builtinModules) && this.processGuard.equals(localToolsAssets.processGuard);
    }

    public final int hashCode() {
        // Computes ((bootstrapSource.hashCode() * 31 - 2089965323) * 31 +
        // builtinModules.hashCode()) * 31 + processGuard.hashCode() with int wraparound. Example:
        // if the three hashes are 0, the result is -2089965323 * 961 after overflow.
        return this.processGuard.hashCode() + ((this.builtinModules.hashCode() + (((this.bootstrapSource.hashCode() * 31) - 2089965323) * 31)) * 31);
    }

    public final String toString() {
        // The bootstrap hash shown here is a fixed literal in the text. It is not computed from
        // bootstrapSource.
        return "LocalToolsAssets(bootstrapSource=" + this.bootstrapSource + ", bootstrapSha256=a9d265f08f299a7d7c9b2162bbb216601dc1c21b1c3dd42c73b8e3b692fe7d42, builtinModules=" + this.builtinModules + ", processGuard=" + this.processGuard + ")";
    }
}
