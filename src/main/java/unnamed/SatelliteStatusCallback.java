/*
 * Copies each GNSS status update into the shared holder: the total satellite count, and how many
 * satellites the fix used.
 */
package unnamed;

import android.location.GnssStatus;

public final class SatelliteStatusCallback extends GnssStatus.Callback {
    public final NmeaSentenceHolder stats;

    public SatelliteStatusCallback(NmeaSentenceHolder nmeaSentenceHolder) {
        this.stats = nmeaSentenceHolder;
    }

    @Override // android.location.GnssStatus.Callback
    public final void onSatelliteStatusChanged(GnssStatus gnssStatus) {
        NmeaSentenceHolder nmeaSentenceHolder = this.stats;
        nmeaSentenceHolder.satelliteCount = gnssStatus.getSatelliteCount();
        // The count starts again at zero on every update and rises by one for each satellite whose
        // usedInFix is true. Example: 8 satellites with 5 in the fix leaves 5.
        nmeaSentenceHolder.usedInFixCount = 0;
        for (int i = 0; i < nmeaSentenceHolder.satelliteCount; i++) {
            if (gnssStatus.usedInFix(i)) {
                nmeaSentenceHolder.usedInFixCount += 1.0d;
            }
        }
    }
}
