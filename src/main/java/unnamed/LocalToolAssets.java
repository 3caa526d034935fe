/*
 * Loads bundled tool scripts from the app's assets and checks each one against a pinned byte
 * length and digest before returning them. loadBridge checks the bridge script first, then every
 * entry in pinnedAssets in order, then reads process_guard.py again as a separate guard row. Any
 * mismatch goes to Guards.throwFailure with ASSET_PIN_MISMATCH. readAsset enforces a per-file byte
 * cap and rejects empty assets.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class LocalToolAssets {
    /**
     * Each entry pairs an asset path with a nested pair holding the expected byte length and the
     * expected digest string.
     */
    public static final List pinnedAssets;

    static {
        pinnedAssets = ListUtils.listOf(new Pair[]{new Pair("local_tools/mcp_stdio_server.py", new Pair(3589, "ecd3a9b8285bd5b7cd94eff1958ca73269c7b3c4f9b98304ea61500150289417")), new Pair("local_tools/apk_toolchain.py", new Pair(160, "b38c2fc799cd083ba0970e0ead6046793d4be53ced06716e4e42778df36a22f0")), new Pair("local_tools/process_guard.py", new Pair(841, "05060c9ed0ee706f8e55842ee80610adf2de03c239a41f784fee53ad9cf7a242")), new Pair("local_tools/device_control.py", new Pair(2115, "db467c3bf977ad2b150cfdf73b2602a2fc3f8d46ac3a62b9f432180a07c86f13"))});
    }

    public static LocalToolsAssets loadBridge(Context context) throws IOException, NoSuchAlgorithmException {
        // The bridge script is capped at 49152 bytes, and only its digest is pinned, not its
        // length.
        byte[] readAsset = readAsset(49152, context, "local_tools/termux_stdio_bridge.py");
        if (BridgeSessionStore.sha256Hex(readAsset).equals("a9d265f08f299a7d7c9b2162bbb216601dc1c21b1c3dd42c73b8e3b692fe7d42")) {
            List list = LocalToolAssets.pinnedAssets;
            ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(list));
            for (Pair pair : (Iterable<Pair>) list) {
                String str = (String) pair.first;
                Pair pair2 = (Pair) pair.second;
                byte[] readAsset2 = readAsset(262144, context, str);
                String s = BridgeSessionStore.sha256Hex(readAsset2);
                // Both length and digest must match; for example, process_guard.py must be exactly
                // 841 bytes and also match its digest.
                if (readAsset2.length != ((Number) pair2.first).intValue() || !s.equals(pair2.second)) {
                    Guards.throwFailure("ASSET_PIN_MISMATCH");
                    return null;
                }
                String str2 = str;
                if (str.startsWith("local_tools/")) {
                    str2 = str.substring(12);
                }
                arrayList.add(new LocalToolsAssetRow(str2, readAsset2.length, s, readAsset2));
            }
            // process_guard.py is read a second time, with a 65536-byte cap, and checked against
            // the same pinned length and digest. It is then returned as its own row, in addition
            // to its entry in the list.
            byte[] readAsset3 = readAsset(65536, context, "local_tools/process_guard.py");
            String s2 = BridgeSessionStore.sha256Hex(readAsset3);
            if (readAsset3.length == 841 && s2.equals("05060c9ed0ee706f8e55842ee80610adf2de03c239a41f784fee53ad9cf7a242")) {
                // The bridge script's bytes are decoded as UTF-8 text.
                return new LocalToolsAssets(new String(readAsset, Encodings.UTF_8), arrayList, new LocalToolsAssetRow("process_guard.py", readAsset3.length, s2, readAsset3));
            }
            Guards.throwFailure("ASSET_PIN_MISMATCH");
            return null;
        }
        Guards.throwFailure("ASSET_PIN_MISMATCH");
        return null;
    }

    /**
     * i is the maximum total size in bytes. The cap is checked before each chunk is written, so a
     * file exactly at the cap passes and one byte more fails with ASSET_SIZE_INVALID.
     */
    public static byte[] readAsset(int i, Context context, String str) throws IOException {
        InputStream inputStream = context.getAssets().open(str);
        byte[] bytes;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr = new byte[8192];
            while (true) {
                int read = inputStream.read(bArr);
                if (read < 0) {
                    break;
                } else if (byteArrayOutputStream.size() + read > i) {
                    throw new DetailedIOException("ASSET_SIZE_INVALID");
                } else {
                    byteArrayOutputStream.write(bArr, 0, read);
                }
            }
            // Reading zero bytes is treated as a missing asset rather than returned as an empty
            // array.
            if (byteArrayOutputStream.size() == 0) {
                throw new DetailedIOException("ASSET_MISSING");
            }
            bytes = byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            // On any failure, closeFinally receives the stream together with the original
            // throwable, and that throwable is rethrown.
            try {
                throw th;
            } finally {
                StreamUtils.closeFinally(inputStream, th);
            }
        }
        inputStream.close();
        return bytes;
    }
}
