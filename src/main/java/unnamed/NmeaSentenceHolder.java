package unnamed;

import java.util.Calendar;

/**
 * The latest GGA sentence with its arrival time, and the satellite counts of the latest GNSS status.
 */
public final class NmeaSentenceHolder {
    public String lastGgaSentence;
    public Calendar lastGgaTime;
    public double satelliteCount;
    public double usedInFixCount;
}
