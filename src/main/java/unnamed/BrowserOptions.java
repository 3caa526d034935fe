/*
 * Value holder for a single showTitle flag, with equality, hash and text form based on that flag
 * alone.
 */
package unnamed;

public final class BrowserOptions {
    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public final boolean equals(Object obj) {
        // Comparison requires exactly this class, so null or any other type returns false.
        if (obj != null && obj.getClass().equals(BrowserOptions.class)) {
            if (this == obj) {
                return true;
            }
            return BaseTask.valuesEqual(this.showTitle, ((BrowserOptions) obj).showTitle);
        }
        return false;
    }

    public final int hashCode() {
        return BaseTask.valueHash(this.showTitle) + (BrowserOptions.class.hashCode() * 31);
    }

    public final String toString() {
        return "BrowserOptions(showTitle=" + this.showTitle + ")";
    }
}
