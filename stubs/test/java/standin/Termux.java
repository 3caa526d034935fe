// Stands in for Termux (com.termux 0.118.1): its RunCommandService runs each RUN_COMMAND intent the app starts as a local process (Termux's usr/bin/python3 is this machine's python3) and answers through the intent's result PendingIntent with Termux's result bundle.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Installs a poller that launches each newly started RUN_COMMAND intent once, tracked by identity,
 * and answers on a later round after its process ends or fails to start.
 */
public final class Termux {
    private static final String BIN = "/data/data/com.termux/files/usr/bin/";

    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.termux";
        info.versionName = "0.118.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.termux";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName("com.termux", "com.termux.app.RunCommandService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.termux.RUN_COMMAND"));
        Set<Intent> taken = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Run> running = new ArrayList<>();
        FlutterHost.POLLERS.add(() -> poll(app, taken, running));
    }

    private static final class Run {
        Intent intent;
        Process process;
        File stdout, stderr;
        String failure;
    }

    /** Starts the new RUN_COMMAND intents; answers for each command that has ended. */
    private static void poll(Application app, Set<Intent> taken, List<Run> running) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Any started intent is run with no check of the caller's
            // com.termux.permission.RUN_COMMAND, unlike Termux, which refuses callers lacking that
            // permission.
            if ("com.termux.RUN_COMMAND".equals(intent.getAction()) && taken.add(intent)) {
                running.add(start(intent));
            }
        }
        for (Run run : new ArrayList<>(running)) {
            if (run.process == null || !run.process.isAlive()) {
                running.remove(run);
                finish(app, run);
            }
        }
    }

    private static Run start(Intent intent) {
        Run run = new Run();
        run.intent = intent;
        try {
            String path = intent.getStringExtra("com.termux.RUN_COMMAND_PATH");
            List<String> command = new ArrayList<>();
            command.add(path.startsWith(BIN) ? path.substring(BIN.length()) : path);
            command.addAll(Arrays.asList(intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")));
            run.stdout = File.createTempFile("termux-stdout", null);
            run.stderr = File.createTempFile("termux-stderr", null);
            run.stdout.deleteOnExit();
            run.stderr.deleteOnExit();
            run.process = new ProcessBuilder(command).redirectOutput(run.stdout).redirectError(run.stderr).start();
        } catch (Exception e) {
            run.failure = e.toString();
        }
        return run;
    }

    /** Sends the result PendingIntent as Termux does: err -1 (RESULT_OK) and the exit code, or err 1 and errmsg. */
    private static void finish(Application app, Run run) {
        Bundle result = new Bundle();
        try {
            if (run.failure == null) {
                String stdout = new String(Files.readAllBytes(run.stdout.toPath())), stderr = new String(Files.readAllBytes(run.stderr.toPath()));
                result.putString("stdout", stdout);
                // Output is passed whole, so each original length equals the sent length, whereas
                // Termux truncates large output and reports the untruncated length here.
                result.putString("stdout_original_length", String.valueOf(stdout.length()));
                result.putString("stderr", stderr);
                result.putString("stderr_original_length", String.valueOf(stderr.length()));
                result.putInt("exitCode", run.process.exitValue());
                result.putInt("err", Activity.RESULT_OK);
            } else {
                result.putInt("err", 1);
                result.putString("errmsg", run.failure);
            }
            PendingIntent pending = run.intent.getParcelableExtra("com.termux.RUN_COMMAND_PENDING_INTENT", PendingIntent.class);
            if (pending != null) {
                pending.send(app, Activity.RESULT_OK, new Intent().putExtra("result", result));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
