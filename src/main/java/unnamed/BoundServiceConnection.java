/*
 * A marker that extends the platform ServiceConnection and adds no methods.
 */
package unnamed;

import android.content.ServiceConnection;

public interface BoundServiceConnection extends ServiceConnection {
}
