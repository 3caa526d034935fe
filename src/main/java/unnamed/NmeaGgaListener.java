/*
 * Listens to NMEA messages and stores the latest GGA sentence, with the local time it arrived, in
 * a shared holder.
 */
package unnamed;

import android.location.OnNmeaMessageListener;

import java.util.Calendar;

public final class NmeaGgaListener implements OnNmeaMessageListener {
    public final NmeaSentenceHolder holder;

    public NmeaGgaListener(NmeaSentenceHolder nmeaSentenceHolder) {
        this.holder = nmeaSentenceHolder;
    }

    @Override
    public final void onNmeaMessage(String message, long timestamp) {
        // Only GGA (fix data) sentences are kept
        if (message.trim().matches("^\\$..GGA.*$")) {
            NmeaSentenceHolder nmeaSentenceHolder = this.holder;
            // The regex needs "$", any two characters and then GGA. The stored sentence is
            // untrimmed, and the timestamp argument is ignored in favour of
            // Calendar.getInstance().
            nmeaSentenceHolder.lastGgaSentence = message;
            nmeaSentenceHolder.lastGgaTime = Calendar.getInstance();
        }
    }
}
