/*
 * Serves one of two platform-channel calls, picked by kind. With kind 0, "shareText" prunes
 * day-old files from a cache folder, writes the text to a new temp file, and opens the system
 * share chooser with a FileProvider URI for it. With any other kind, "authorizeInQisi" checks that
 * the arguments are exactly six well-formed strings, then starts an explicit authorization
 * activity for result, trying two packages in order. Every path answers the MethodResult once,
 * with success, error or notImplemented.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import xyz.ixdato.xixu.MainActivity;

public final class ChatShareAuthHandler implements CallHandler {
    /**
     * Fixed at construction: 0 selects text sharing, and any other value selects authorization.
     */
    public final int kind;
    public final MainActivity activity;

    public ChatShareAuthHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCall(DeviceOwner owner, MethodResult result) {
        if(kind==0){
            String string = (String) owner.argument("text");
            // A wrong method name, a missing text or an empty text is answered with
            // notImplemented, not with an error.
            if(!owner.method.equals("shareText") || string==null || string.length()==0){
                result.notImplemented();
                return;
            }

            try{
                File file = new File(activity.getCacheDir(), "chat-shares");
                file.mkdirs();
                // Shared files older than one day are removed.
                long cutoff = System.currentTimeMillis() - 86400000L;
                // listFiles returns null when the folder cannot be listed, and then pruning is
                // skipped. Failed deletes are ignored.
                File[] listing = file.listFiles();
                if(listing!=null){
                    ArrayList list = new ArrayList<>();
                    for(File item : listing){
                        // Example: a file last modified 25 hours ago is below the cutoff and is
                        // deleted; one modified 23 hours ago is kept.
                        if(item.lastModified() < cutoff){
                            list.add(item);
                        }
                    }
                    Iterator iterator = list.iterator();
                    while(iterator.hasNext()){
                        ((File)iterator.next()).delete();
                    }
                }

                // createTempFile picks a unique name, so two quick shares never overwrite each
                // other's file.
                File file2=File.createTempFile("Xixu-", ".txt", file);
                Charset charset = Encodings.UTF_8;
                FileOutputStream outputStream = new FileOutputStream(file2);

                // On a write failure the stream is closed with the original throwable attached,
                // and the throwable is rethrown. If it is an Exception, the outer catch reports it
                // as CHAT_SHARE_FAILED.
                try{
                    PlatformUtils.writeStringChunked(outputStream, string, charset);
                }catch(Throwable throwable){
                    try{
                        throw throwable;
                    }catch(Throwable throwable2){
                        StreamUtils.closeFinally(outputStream, throwable);
                        throw throwable2;
                    }
                }
                outputStream.close();

                // The authority must match a FileProvider declared as the package name plus
                // ".chat-shares". Otherwise getUriForFile throws, and the outer catch turns that
                // into the share error.
                Uri uri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName()+".chat-shares",
                        file2
                );
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The URI is placed both in the stream extra and in the clip data, so a receiver
                // can read it from either.
                intent.putExtra("android.intent.extra.STREAM", uri);
                ClipData clip = ClipData.newRawUri("栖序对话", uri);
                intent.setClipData(clip);
                intent.addFlags(1);
                activity.startActivity(Intent.createChooser(intent, "分享对话"));
                // Success means the chooser opened, not that anything was shared.
                result.success(null);
            }catch(Exception e){
                result.error("CHAT_SHARE_FAILED", "无法打开系统分享", null);
            }
        }else{
            if (!owner.method.equals("authorizeInQisi")) {
                result.notImplemented();
                return;
            }

            // Arguments that are not a Map become null and are rejected just below.
            Object arg = owner.arguments;
            //noinspection unchecked
            Map<String, Object> map = arg instanceof Map ? (Map<String, Object>) arg : null;
            // The same six names are used to check the request and to copy the extras into the
            // intent.
            Set<String> keys = SetUtils.setOf(new String[]{
                    "clientId",
                    "redirectUri",
                    "state",
                    "codeChallenge",
                    "codeChallengeMethod",
                    "deviceId"
            });

            if (map == null || !Checks.areEqual(map.keySet(), keys)) {
                result.error("INVALID_REQUEST", "Invalid authorization request", null);
                return;
            }

            String deviceId = MainActivity.getStringOrEmpty(map, "deviceId");
            boolean validId = false;
            try {
                // The round trip accepts only the canonical form, in any letter case.
                // UUID.fromString("1-2-3-4-5") parses, but it prints as
                // 00000001-0002-0003-0004-000000000005, which differs, so it fails. An empty or
                // malformed id throws and leaves validId false.
                validId = UUID.fromString(deviceId).toString().equalsIgnoreCase(deviceId);
            } catch (IllegalArgumentException ignored) {
            }

            // Each of state and codeChallenge must be exactly 43 base64url characters. That is the
            // unpadded length of a 32-byte SHA-256 digest: 256 bits / 6 bits per character =
            // 42.67, rounded up to 43.
            if (!MainActivity.getStringOrEmpty(map, "clientId").equals("xixu.android")
                    || !MainActivity.getStringOrEmpty(map, "redirectUri").equals("xyz.ixdato.xixu:/oauth/callback")
                    || !MainActivity.getStringOrEmpty(map, "codeChallengeMethod").equals("S256")
                    || !validId
                    || !Pattern.compile("[A-Za-z0-9_-]{43}").matcher(MainActivity.getStringOrEmpty(map, "state")).matches()
                    || !Pattern.compile("[A-Za-z0-9_-]{43}").matcher(MainActivity.getStringOrEmpty(map, "codeChallenge")).matches()
            ) {
                result.error("INVALID_REQUEST", "Invalid authorization request", null);
                return;
            }

            // Try each candidate package in turn; a missing one falls through to the next.
            for (String packageName : (List<String>) ListUtils.listOf(new String[]{"com.aiagent.app.beta", "com.aiagent.app"})) {
                // setPackage makes the intent explicit. If that package has no matching activity,
                // startActivityForResult throws ActivityNotFoundException and the loop moves on to
                // the next package.
                Intent intent = new Intent("com.aiagent.app.action.AUTHORIZE_XIXU").setPackage(packageName);

                for (String key : (Set<String>) keys) {
                    intent.putExtra(key, MainActivity.getStringOrEmpty(map, key));
                }

                // true only means the activity started. The outcome comes back later under request
                // code activity.authorizeRequestCode.
                try {
                    activity
                            .startActivityForResult(intent, activity.authorizeRequestCode);
                    result.success(true);
                    return;
                } catch (ActivityNotFoundException ignored) {
                } catch (SecurityException exception) {
                    result.success(false);
                    return;
                }
            }

            // Reached only when neither package had an activity for the action.
            result.success(false);
        }
    }
}
