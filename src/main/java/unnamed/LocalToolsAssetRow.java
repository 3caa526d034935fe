/*
 * Record of one asset: its path, a byte count, a sha256 string and the raw payload bytes, compared
 * and hashed by value across all four fields.
 */
package unnamed;

import java.util.Arrays;

public final class LocalToolsAssetRow {
    public final String assetPath;
    public final int bytes;
    public final String sha256;
    public final byte[] payload;

    public LocalToolsAssetRow(String assetPath, int bytes, String sha256, byte[] payload) {
        this.assetPath = assetPath;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.payload = payload;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalToolsAssetRow)) {
            return false;
        }
        LocalToolsAssetRow localToolsAssetRow = (LocalToolsAssetRow) other;
        // A row whose own assetPath or sha256 is null throws NullPointerException from equals and
        // hashCode.
        if (!this.assetPath.equals(localToolsAssetRow.assetPath)) {
            return false;
        }
        if (this.bytes != localToolsAssetRow.bytes) {
            return false;
        }
        if (!this.sha256.equals(localToolsAssetRow.sha256)) {
            return false;
        }
        // The payload arrays are compared by content, not identity, so rows built from separate
        // but equal arrays are equal.
        if (!Arrays.equals(this.payload, localToolsAssetRow.payload)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields with the usual 31 multiplier in the order assetPath, bytes, sha256,
        // payload. Arrays.hashCode keeps this consistent with the content-based equals.
        return Arrays.hashCode(this.payload) + ((this.sha256.hashCode() + (((this.assetPath.hashCode() * 31) + Integer.hashCode(this.bytes)) * 31)) * 31);
    }

    public final String toString() {
        return "LocalToolsAssetRow(assetPath=" + this.assetPath + ", bytes=" + this.bytes + ", sha256=" + this.sha256 + ", payload=" + Arrays.toString(this.payload) + ")";
    }
}
