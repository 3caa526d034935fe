/*
 * Holds one pending request's type, compression quality and optional SAF options map, with equals,
 * hashCode and toString based on those values.
 */
package unnamed;

import java.util.HashMap;

public final class PendingRequest {

    public final String type;
    public final int compressionQuality;
    public final HashMap androidSafOptions;

    public PendingRequest(String type, int compressionQuality, HashMap androidSafOptions) {
        this.type = type;
        this.compressionQuality = compressionQuality;
        this.androidSafOptions = androidSafOptions;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof PendingRequest) && type.equals(((PendingRequest) obj).type) && compressionQuality == ((PendingRequest) obj).compressionQuality && Checks.areEqual(androidSafOptions, ((PendingRequest) obj).androidSafOptions);
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Combines type, then quality, then options, with multiplier 31; a null options map adds
        // 0, so type hash 1, quality 80 and null options give (80 + 31) * 31 = 3441.
        return (Integer.hashCode(compressionQuality) + type.hashCode() * 31) * 31 + (androidSafOptions == null ? 0 : androidSafOptions.hashCode());
    }

    @Override
    public final String toString() {
        return "PendingRequest(type=" + type + ", compressionQuality=" + compressionQuality + ", androidSafOptions=" + androidSafOptions + ")";
    }
}
