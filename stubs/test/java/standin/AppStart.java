// Stands in for the app's start on a device: runs MainActivity under Robolectric with the Termux and phone stand-ins and plays a script of channel calls (README: mvn -q test -Dtest=AppStart -Dscript=FILE).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.BridgeSessionStore;
import unnamed.StreamHandler;
import xyz.ixdato.xixu.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Set<Intent> printed = Collections.newSetFromMap(new IdentityHashMap<>());
    // The permission dialog started last.
    private Intent dialog;

    @Test
    public void play() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new AssertionError("pass the script file: -Dscript=FILE");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = activity.getApplication();
        Termux.install(app);
        PhoneStandIns.install(app);
        // First in each round, so a service intent prints before the Termux stand-in takes it.
        FlutterHost.POLLERS.add(0, () -> printIntents(app));
        FlutterHost host = new FlutterHost(activity);
        String streamId = "";
        String sha256 = "";
        for (String line : Files.readAllLines(Paths.get(script), UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // "$streamId" stands for the streamId of the last local tools open reply.
            // "$sha256" stands for the digest of the last prepared update.
            String[] part = line.replace("$streamId", streamId).replace("$sha256", sha256).split("\\s+", 3);
            Object args = part.length > 2 ? fromJson(new JSONTokener(part[2]).nextValue()) : null;
            if (part[0].equals("wait")) {
                host.idle(Long.parseLong(part[1]));
            } else if (part[0].equals("prepareUpdate")) {
                // Stands in for the Dart side's download of a signed APK of this app: the text "apk <build>"
                // at cache/updates/<build>.apk, whose archive info gives this package, that build and the
                // installed app's signer (Robolectric installs the app unsigned, so both get one).
                int build = Integer.parseInt(part[1]);
                File apk = new File(activity.getCacheDir(), "updates/" + build + ".apk");
                apk.getParentFile().mkdirs();
                byte[] bytes = ("apk " + build).getBytes(UTF_8);
                Files.write(apk.toPath(), bytes);
                Signature signer = new Signature(new byte[]{1, 2, 3});
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
                PackageInfo archive = new PackageInfo();
                archive.packageName = app.getPackageName();
                archive.setLongVersionCode(build);
                archive.signatures = new Signature[]{signer};
                shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
                sha256 = BridgeSessionStore.sha256Hex(bytes);
                System.out.println("prepared " + apk + " sha256 " + sha256);
            } else if (part[0].equals("listen")) {
                String channel = part[1];
                ((StreamHandler) activity.channels.get(channel)).onAttach(args,
                        event -> System.out.println("event " + channel + ": " + json(event)));
            } else if (part[0].equals("permission")) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean grant = part[1].equals("grant");
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    shadowOf(app).denyPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? 0 : -1);
                // The dialog's answer comes back as the result of the activity it started.
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
                host.idle(0);
            } else {
                FlutterHost.Reply reply = host.call(part[0], part[1], args);
                if (part[1].equals("open") && reply.value instanceof Map<?, ?> opened) {
                    streamId = String.valueOf(opened.get("streamId"));
                }
                printIntents(app);
                String text = reply.kind.equals("success") ? " " + json(reply.value)
                        : reply.kind.equals("error") ? " " + reply.code + " " + reply.message + " " + json(reply.details) : "";
                System.out.println("reply " + part[1] + ": " + reply.kind + text);
            }
            printIntents(app);
        }
    }

    private void printIntents(Application app) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (printed.add(intent)) {
                System.out.println("intent service " + intent + " extras " + extras(intent));
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                dialog = intent;
            }
            System.out.println("intent activity " + intent + " extras " + extras(intent));
        }
    }

    /** The extras on one line, with each string longer than 200 characters cut short. */
    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(extras.keySet())) {
            text.append(text.length() == 0 ? "{" : ", ").append(key).append('=').append(cut(extras.get(key)));
        }
        return text.append('}').toString();
    }

    private static String cut(Object value) {
        if (value instanceof Object[] array) {
            return Arrays.stream(array).map(AppStart::cut).collect(Collectors.joining(", ", "[", "]"));
        }
        String text = String.valueOf(value);
        String shown = text.length() <= 200 ? text : text.substring(0, 200) + "... (cut, " + text.length() + " characters)";
        return shown.replace("\n", "\\n");
    }

    /** JSON text to the values Flutter's codec gives: HashMap, ArrayList, Integer or Long, byte[]. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            // Unlike Flutter's codec, which never turns a map into bytes, a one-key $utf8 or
            // $base64 object becomes byte[] here, the type the codec gives for Uint8List.
            if (object.length() == 1 && object.has("$utf8")) {
                return object.getString("$utf8").getBytes(UTF_8);
            }
            if (object.length() == 1 && object.has("$base64")) {
                return Base64.getDecoder().decode(object.getString("$base64"));
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (value instanceof Long number && number == number.intValue()) {
            return number.intValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) throws Exception {
        if (value instanceof Map<?, ?> map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection<?> collection) {
            JSONArray array = new JSONArray();
            for (Object item : collection) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof byte[] bytes) {
            return new JSONObject().put("$base64", Base64.getEncoder().encodeToString(bytes)).put("$utf8", new String(bytes, UTF_8));
        }
        return JSONObject.wrap(value);
    }

    private static String json(Object value) {
        try {
            String text = new JSONArray().put(toJson(value)).toString();
            return text.substring(1, text.length() - 1);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }
}
