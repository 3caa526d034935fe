/*
 * Joins ServiceClient and Android's ServiceConnection in one abstract type without adding members.
 */
package unnamed;

import android.content.ServiceConnection;

public abstract class ServiceConnectionBase implements ServiceClient, ServiceConnection {
}
