package unnamed;

/**
 * A phone control failure with its error code. resultKnown is false when the phone may have acted.
 */
public final class PhoneException extends Exception {
    public final String code;
    public final boolean resultKnown;

    public PhoneException(String code, String message, boolean resultKnown) {
        super(message);
        this.code = code;
        this.resultKnown = resultKnown;
    }
}
