/*
 * Wraps another LocationListener and forwards every callback to it unchanged, except location
 * updates, which first go through Util.modifyLocation.
 */
package org.ixnerio.pmpHooks.wrappers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import org.ixnerio.pmpandroid.util.Util;

public class FakeLocationListener implements LocationListener{

    LocationListener listener;
    public FakeLocationListener(LocationListener listener){
        this.listener = listener;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        listener.onStatusChanged(provider,status,extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        listener.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        listener.onProviderDisabled(provider);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The same Location instance is passed on after this call, so the wrapped listener sees
        // whatever changes Util.modifyLocation made to it.
        Util.modifyLocation(location);
        listener.onLocationChanged(location);
    }
}
