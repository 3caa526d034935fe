package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The secret the host must return when it attaches, kept in the app's private storage.
 */
public final class PhoneIdentity {
    private final SharedPreferences prefs;

    public PhoneIdentity(Context context) {
        this.prefs = context.getSharedPreferences("phone_identity", Context.MODE_PRIVATE);
    }

    // 32 random bytes as 64 lowercase hex characters, made once. Callers make their own
    // instances, so the class is the lock.
    public final String getOrCreateControlSecret() {
        synchronized (PhoneIdentity.class) {
            String secret = prefs.getString("controlSecret", null);
            if (secret == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                secret = String.format("%064x", new BigInteger(1, bytes));
                prefs.edit().putString("controlSecret", secret).commit();
            }
            return secret;
        }
    }
}
