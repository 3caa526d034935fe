/*
 * Shared decimal formats that use Locale.ROOT, so the separator is always '.': preciseFormat
 * writes exactly six fraction digits, and shortFormat at most two, cut toward zero, so 1.239 gives
 * "1.23".
 */
package unnamed;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class NumberFormats {
    public static final DecimalFormat preciseFormat;
    public static final DecimalFormat shortFormat;

    static {
        DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
        preciseFormat = decimalFormat;
        DecimalFormat decimalFormat2 = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        decimalFormat2.setRoundingMode(RoundingMode.DOWN);
        shortFormat = decimalFormat2;
    }
}
