/*
 * Binder that holds a GeolocatorLocationService so a client holding this binder can call that
 * service object directly.
 */
package unnamed;

import android.os.Binder;

import com.baseflow.geolocator.GeolocatorLocationService;

public final class LocationServiceBinder extends Binder {

    public final GeolocatorLocationService service;

    public LocationServiceBinder(GeolocatorLocationService geolocatorLocationService) {
        this.service = geolocatorLocationService;
    }
}
