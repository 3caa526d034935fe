/*
 * Verifies a downloaded update APK and launches the system package installer for it, reporting the
 * outcome to a MethodResult through the main looper. run finds the file named after build in the
 * activity's cache and compares its SHA-256 hex digest with sha256. It then compares the archive's
 * package, version code and signer with the installed app, and only then starts an ACTION_VIEW
 * intent through FileProvider. Each failure path posts one error code and returns; success posts a
 * DispatchRunnable carrying TRUE.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs on the updater's executor. Checks the update the Dart side downloaded to
 * cache/updates/<build>.apk (digest, package, build, signer) and hands it to the system installer.
 * Every reply is posted to the main thread.
 */
public final class InstallTask implements Runnable {
    public final ActivityContext launcher;
    public final Integer build;
    public final String sha256;
    public final MethodResult result;

    public InstallTask(ActivityContext launcher, Integer build, String sha256, MethodResult result) {
        this.launcher = launcher;
        this.build = build;
        this.sha256 = sha256;
        this.result = result;
    }

    @Override
    public final void run() {
        Activity activity = (Activity) launcher.activity;
        // Replies are posted to a Handler on the main looper, so the MethodResult is answered on
        // that thread whatever thread run is on.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // For build 42 this is the file updates/42.apk under the cache directory.
            File apk = new File(activity.getCacheDir(), "updates/" + build + ".apk");
            if (!apk.isFile()) {
                fail(handler, "UPDATE_NOT_FOUND", "Update file not found");
                return;
            }
            // The whole file is read into memory to hash it, and the comparison uses equals, so
            // sha256 must match sha256Hex's output exactly, letter case included.
            if (!BridgeSessionStore.sha256Hex(Files.readAllBytes(apk.toPath())).equals(sha256)) {
                // A file that does not match is not kept.
                apk.delete();
                fail(handler, "UPDATE_HASH_MISMATCH", "Update file digest mismatch");
                return;
            }
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            // The same flags as the updater's "current".
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getPath(), flags);
            PackageInfo installed = packageManager.getPackageInfo(packageName, flags);
            String code = null;
            // Checks run in order and the first failure picks the code: an unreadable archive,
            // another package, a version code different from build, a version not newer than the
            // installed one, then a signer that is missing or differs.
            if (archive == null) {
                code = "UPDATE_INVALID";
            } else if (!packageName.equals(archive.packageName)) {
                code = "UPDATE_PACKAGE_MISMATCH";
            } else if (versionCode(archive) != build.longValue()) {
                code = "UPDATE_BUILD_MISMATCH";
            } else if (versionCode(archive) <= versionCode(installed)) {
                code = "UPDATE_NOT_NEWER";
            } else {
                String signer = ActivityContext.signerOf(archive);
                if (signer == null || !signer.equals(ActivityContext.signerOf(installed))) {
                    code = "UPDATE_SIGNER_MISMATCH";
                }
            }
            if (code != null) {
                fail(handler, code, "Update rejected");
                return;
            }
            // If no provider with this authority covers the file, getUriForFile throws and the
            // general catch reports UPDATE_FAILED.
            Uri uri = FileProvider.getUriForFile(activity, packageName + ".updates", apk);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // Success is posted once startActivity returns, which means the installer was
            // launched, not that installation finished.
            handler.post(new DispatchRunnable(8, result, Boolean.TRUE));
        } catch (ActivityNotFoundException e) {
            fail(handler, "INSTALLER_UNAVAILABLE", "No installer available");
        } catch (Exception e) {
            fail(handler, "UPDATE_FAILED", "Update failed");
        }
    }

    /**
     * From API 28 this uses the 64-bit long version code; earlier releases only have the int
     * versionCode.
     */
    private static long versionCode(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= 28 ? VersionCompat.longVersionCode(packageInfo) : packageInfo.versionCode;
    }

    /**
     * Posts the error so that it reaches the MethodResult on the main thread; details are always
     * null.
     */
    private void fail(Handler handler, final String code, final String message) {
        final MethodResult methodResult = this.result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                methodResult.error(code, message, null);
            }
        });
    }
}
