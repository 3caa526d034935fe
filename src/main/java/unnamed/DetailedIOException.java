/*
 * IOException that keeps its message as a code field, so callers can read it.
 */
package unnamed;

import java.io.IOException;

public final class DetailedIOException extends IOException {
    public final String code;

    public DetailedIOException(String code) {
        super(code);
        this.code = code;
    }
}
