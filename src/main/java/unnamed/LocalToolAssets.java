package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads bundled scripts and checks each one against a pinned byte length and a SHA-256 hex digest.
 * Any mismatch fails through Guards.throwFailure with ASSET_PIN_MISMATCH.
 */
public abstract class LocalToolAssets {
    public static final List pinnedAssets;

    static {
        // Each entry maps an asset path to a pair of exact byte length and SHA-256 hex. Changing
        // an asset means updating both values.
        pinnedAssets = ListUtils.listOf(new Pair[]{new Pair("local_tools/mcp_stdio_server.py", new Pair(89369, "4e192a5a9de68bd4ab411ab4d813d56e9b997aa8ecbe6d99fbc6de4e6b2cdffd")), new Pair("local_tools/apk_toolchain.py", new Pair(39254, "a245c81199f04b74301caec0a72608d5f6802ffcc66cd586d08b34a04d9a0ee4")), new Pair("local_tools/process_guard.py", new Pair(7205, "cc6b545e81fe2fe6f36c9171f1fc65e2de34b09c54677b910a1a69c7358fb276")), new Pair("local_tools/device_control.py", new Pair(7553, "509368e1a7241a5dacca283e9d700f5d1e908300ae9bffa83f429b7dc3f01d33"))});
    }

    public static LocalToolsAssets loadBridge(Context context) throws IOException, NoSuchAlgorithmException {
        // The bridge script is capped at 49152 bytes and pinned by hash only, not by length.
        byte[] readAsset = readAsset(49152, context, "local_tools/termux_stdio_bridge.py");
        if (BridgeSessionStore.sha256Hex(readAsset).equals("bab723be1098a7dae89cb783bb6bb127add83dbd1fa110d3009c5cc2da957ea1")) {
            List list = LocalToolAssets.pinnedAssets;
            ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(list));
            for (Pair pair : (Iterable<Pair>) list) {
                String str = (String) pair.first;
                Pair pair2 = (Pair) pair.second;
                // Each listed asset is capped at 262144 bytes, so every pinned length must fit
                // under that cap.
                byte[] readAsset2 = readAsset(262144, context, str);
                String s = BridgeSessionStore.sha256Hex(readAsset2);
                if (readAsset2.length != ((Number) pair2.first).intValue() || !s.equals(pair2.second)) {
                    Guards.throwFailure("ASSET_PIN_MISMATCH");
                    return null;
                }
                String str2 = str;
                // The 12-character prefix is stripped, so "local_tools/device_control.py" becomes
                // "device_control.py".
                if (str.startsWith("local_tools/")) {
                    str2 = str.substring(12);
                }
                arrayList.add(new LocalToolsAssetRow(str2, readAsset2.length, s, readAsset2));
            }
            // process_guard.py is read again under a 65536-byte cap and returned as its own row,
            // besides its entry in the list. Its pins here must equal the ones in the list.
            byte[] readAsset3 = readAsset(65536, context, "local_tools/process_guard.py");
            String s2 = BridgeSessionStore.sha256Hex(readAsset3);
            if (readAsset3.length == 7205 && s2.equals("cc6b545e81fe2fe6f36c9171f1fc65e2de34b09c54677b910a1a69c7358fb276")) {
                // The bridge script is decoded as UTF-8 text.
                return new LocalToolsAssets(new String(readAsset, Encodings.UTF_8), arrayList, new LocalToolsAssetRow("process_guard.py", readAsset3.length, s2, readAsset3));
            }
            Guards.throwFailure("ASSET_PIN_MISMATCH");
            return null;
        }
        Guards.throwFailure("ASSET_PIN_MISMATCH");
        return null;
    }

    /**
     * Reads the whole asset in 8192-byte chunks. The total is checked before each write, so
     * exactly i bytes is accepted and one byte more throws ASSET_SIZE_INVALID. An empty asset
     * throws ASSET_MISSING.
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
            if (byteArrayOutputStream.size() == 0) {
                throw new DetailedIOException("ASSET_MISSING");
            }
            bytes = byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // The stream is closed on the failure path too, while the original throwable is
                // rethrown.
                StreamUtils.closeFinally(inputStream, th);
            }
        }
        inputStream.close();
        return bytes;
    }
}
