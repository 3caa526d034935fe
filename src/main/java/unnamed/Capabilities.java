/*
 * Holds the six permission flags of a bridge session, one for each name in KEYS.
 */
package unnamed;

import java.util.Set;

/**
 * What a bridge session may do; each flag is one key of the request's capabilities map.
 */
public final class Capabilities {
    /**
     * The names in KEYS match the field names one for one, so a new flag needs both a field and a
     * name here.
     */
    public static final Set KEYS = SetUtils.setOf(new String[]{"files", "execute", "dependencyInstall", "projectRun", "apkBuild", "deviceControl"});

    public final boolean files;
    public final boolean execute;
    public final boolean dependencyInstall;
    public final boolean projectRun;
    public final boolean apkBuild;
    public final boolean deviceControl;

    public Capabilities(boolean files, boolean execute, boolean dependencyInstall, boolean projectRun, boolean apkBuild, boolean deviceControl) {
        this.files = files;
        this.execute = execute;
        this.dependencyInstall = dependencyInstall;
        this.projectRun = projectRun;
        this.apkBuild = apkBuild;
        this.deviceControl = deviceControl;
    }
}
