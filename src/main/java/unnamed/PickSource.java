/*
 * Image source choice; each constant carries a numeric code and shares one default RetryPolicy.
 */
package unnamed;

public enum PickSource {
    CAMERA(0),
    GALLERY(1);
    
    public static final RetryPolicy defaultPolicy = new RetryPolicy(23, false);
    public final int code;

    private PickSource(int code) {
        this.code = code;
    }
}
