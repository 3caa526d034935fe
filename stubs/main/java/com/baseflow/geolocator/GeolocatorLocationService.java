// Stand-in for geolocator's com.baseflow.geolocator.GeolocatorLocationService (the bound location service).
package com.baseflow.geolocator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.LocationServiceBinder;

public class GeolocatorLocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new LocationServiceBinder(this);
    }
}
