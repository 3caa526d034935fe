package unnamed;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance plays one role, and target is cast to whatever type that role expects. A target of
 * the wrong type fails with ClassCastException when the role is used.
 */
public final class ChannelDispatcher implements ViewPredicate, CompletionListener, FailureListener, CallHandler, ReplyHandler {

    public final int kind;

    public final Object target;

    public ChannelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean matches(View view) {
        // target must be a Class array; an empty array matches no view.
        Class[] clsArr;
        clsArr = (Class[]) this.target;
        for (Class cls : clsArr) {
            if (cls.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onComplete(Task task) {
        MethodResult methodResult = ((PickerResultHandler) this.target).result;
        // A failed task and a null result both report error code 3.
        if (!task.isSuccessful()) {
            methodResult.error(AppearanceMode.errorCode(3), AppearanceMode.errorMessage(3), null);
            return;
        }
        LocationSettingsResponse response = (LocationSettingsResponse) task.getResult();
        if (response != null) {
            LocationSettingsStates states = response.settings.states;
            // Missing states count as unusable, so the reply is false rather than an error.
            boolean primary = states != null && states.primaryUsable;
            boolean secondary = states != null && states.secondaryUsable;
            methodResult.success(primary || secondary);
            return;
        }
        methodResult.error(AppearanceMode.errorCode(3), AppearanceMode.errorMessage(3), null);
    }

    @Override
    public void onFailure(Exception exc) {
        ErrorCallback errorListener = (ErrorCallback) this.target;
        // The exception itself is not logged; listeners only ever see code 2.
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        errorListener.onError(2);
    }

    @Override
    public void onCall(DeviceOwner call, MethodResult methodResult) {
        switch (this.kind) {
            case 0:
                ActivityContext activityContext = (ActivityContext) this.target;
                Activity activity = (Activity) activityContext.activity;
                String str = (String) call.method;
                int index = -1;
                // The switch on the hash is backed by equals, so a different name with the same
                // hash still ends in notImplemented.
                switch (str.hashCode()) {
                    case 553440171:
                        if (str.equals("canInstall")) {
                            index = 1;
                            break;
                        }
                        break;
                    case 1126940025:
                        if (str.equals("current")) {
                            index = 2;
                            break;
                        }
                        break;
                    case 1957569947:
                        if (str.equals("install")) {
                            index = 3;
                            break;
                        }
                        break;
                }
                switch (index) {
                    case 1:
                        // Below API 26 the per-app install check is skipped and the answer is
                        // always true.
                        methodResult.success(Boolean.valueOf(Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()));
                        break;
                    case 2:
                        try {
                            PackageManager packageManager = activity.getPackageManager();
                            String packageName = activity.getPackageName();
                            // The flags and the version-code getter both switch at API 28; keep
                            // these two checks in step.
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                            String versionName = packageInfo.versionName;
                            Pair pair = new Pair("version", versionName);
                            Long versionCode = Long.valueOf(Build.VERSION.SDK_INT >= 28 ? VersionCompat.longVersionCode(packageInfo) : packageInfo.versionCode);
                            String signer = ActivityContext.signerOf(packageInfo);
                            methodResult.success(MapUtils.mapOf(new Pair[]{pair, new Pair("build", versionCode), new Pair("signer", signer)}));
                        } catch (Exception e) {
                            // Checked exceptions escape unwrapped, so no reply is sent on this
                            // path.
                            throw sneakyThrow(e);
                        }
                        break;
                    case 3:
                        Integer build = (Integer) call.argument("build");
                        String sha256 = (String) call.argument("sha256");
                        // build must be at least 1 and sha256 exactly 64 lowercase hex characters;
                        // uppercase digests are rejected.
                        if (build == null || build.intValue() < 1 || sha256 == null || !Pattern.compile("[0-9a-f]{64}").matcher(sha256).matches()) {
                            methodResult.error("INVALID_UPDATE", "Invalid update metadata", null);
                            break;
                        } else {
                            ((ExecutorService) activityContext.executor).execute(new InstallTask(activityContext, build, sha256, methodResult));
                            break;
                        }
                    default:
                        methodResult.notImplemented();
                        break;
                }
                break;
            default:
                LocalToolsBridge localToolsBridge = (LocalToolsBridge) this.target;
                String method = (String) call.method;
                Object obj = call.arguments;
                try {
                    // Fixed names are matched first. Anything else goes to handlePhoneCall, and a
                    // false return means notImplemented.
                    switch (method) {
                        case "cancel":
                            localToolsBridge.closeSessionRequest(methodResult, obj, "cancel");
                            return;
                        case "open":
                            localToolsBridge.startTask(obj, methodResult);
                            return;
                        case "close":
                            localToolsBridge.closeSessionRequest(methodResult, obj, "close");
                            return;
                        case "authorizeInvocation":
                            localToolsBridge.acceptGrant(obj, methodResult);
                            return;
                        case "requestRunCommandPermission":
                            localToolsBridge.requestRunCommandPermission(methodResult);
                            return;
                        case "probe":
                            methodResult.success(localToolsBridge.probeTermux());
                            return;
                        case "write":
                            localToolsBridge.writeStdin(obj, methodResult);
                            return;
                        case "snapshot":
                            methodResult.success(localToolsBridge.getCleanupStatus());
                            return;
                    }
                    if (!localToolsBridge.handlePhoneCall(methodResult, obj, method)) {
                        methodResult.notImplemented();
                        return;
                    }
                    return;
                } catch (DetailedIOException e) {
                    // Request errors keep their own code, but the message text is fixed, so
                    // exception details never reach the caller.
                    methodResult.error(e.code, "本地工具会话请求无效。", null);
                    return;
                } catch (Exception e) {
                    // Every other failure collapses into one generic code.
                    methodResult.error("LOCAL_TOOLS_FAILED", "本地工具桥接未能完成。", null);
                    return;
                }
        }
    }

    @Override
    public void onReply(Object obj) {
        // target is another dispatcher whose own target is the key event callback.
        ChannelDispatcher channelDispatcher = (ChannelDispatcher) this.target;
        boolean handled = false;
        // A null or malformed reply counts as not handled, and the callback is still invoked.
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) channelDispatcher.target).onHandled(handled);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
