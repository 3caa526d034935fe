/*
 * Value holder for one queued frame: its sequence number, kind, payload bytes and a future for the
 * write's outcome.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public final class OutboundFrame {

    public final long seq;
    public final String kind;
    public final byte[] payload;
    public final CompletableFuture written;

    public OutboundFrame(long seq, String kind, byte[] payload, CompletableFuture completableFuture) {
        this.seq = seq;
        this.kind = kind;
        this.payload = payload;
        this.written = completableFuture;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Payload bytes are compared by content, but the future by its own equals, which
            // CompletableFuture leaves as identity, so equal data with different futures still
            // differ.
            return (obj instanceof OutboundFrame) && seq == ((OutboundFrame) obj).seq && Checks.areEqual(kind, ((OutboundFrame) obj).kind) && Arrays.equals(payload, ((OutboundFrame) obj).payload) && written.equals(((OutboundFrame) obj).written);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, the same fields equals checks.
        return written.hashCode() + (Arrays.hashCode(payload) + (kind.hashCode() + Long.hashCode(seq) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the payload as a bracketed list of signed byte values.
        String arrays = Arrays.toString(payload);
        return "OutboundFrame(seq=" + seq + ", kind=" + kind + ", payload=" + arrays + ", written=" + written + ")";
    }
}
