package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider: it hands on to Android's
 * LocationManager and its GPS provider.
 */
public class FusedLocationProviderApi
{
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

    private static LocationManager getLocationManager(GoogleApiClient client)
    {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client)
    {
        return getLocationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener)
    {
        requestLocationUpdates(client, request, listener, Looper.myLooper());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper)
    {
        removeLocationUpdates(client, listener);
        android.location.LocationListener gpsListener = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, gpsListener);
        // Play services' version returns a PendingResult and follows the request's priority and
        // fastest interval; this stub returns nothing and passes LocationManager only the
        // interval, with no minimum distance.
        getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, gpsListener, looper);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
    {
        android.location.LocationListener gpsListener = listeners.remove(listener);
        if (gpsListener != null)
        {
            getLocationManager(client).removeUpdates(gpsListener);
        }
    }
}
