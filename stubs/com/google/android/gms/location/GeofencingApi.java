package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' geofencing: it keeps the fences with their PendingIntent,
 * follows GPS locations from Android's LocationManager, and sends a fence's PendingIntent when a
 * location falls inside a fence that asked for DWELL, or leaves one that asked for EXIT.
 */
public class GeofencingApi
{
    private final Map<PendingIntent, List<Geofence>> fences = new LinkedHashMap<PendingIntent, List<Geofence>>();
    private final Set<Geofence> inside = new HashSet<Geofence>();
    private LocationManager locationManager;
    private Context context;

    private final android.location.LocationListener follower = new android.location.LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            checkLocation(location);
        }
    };

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent)
    {
        follow(client.getContext());
        List<Geofence> list = fences.get(pendingIntent);
        if (list == null)
        {
            list = new ArrayList<Geofence>();
            fences.put(pendingIntent, list);
        }
        for (Geofence geofence : request.getGeofences())
        {
            // A fence with the request id of a registered one replaces it.
            for (Iterator<Geofence> it = list.iterator(); it.hasNext(); )
            {
                Geofence old = it.next();
                if (old.getRequestId().equals(geofence.getRequestId()))
                {
                    it.remove();
                    inside.remove(old);
                }
            }
            list.add(geofence);
        }
        // Every add and remove reports status 0 here, while Play services can fail them, for
        // example when location is off or an app has too many fences.
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent)
    {
        List<Geofence> removed = fences.remove(pendingIntent);
        if (removed != null)
        {
            inside.removeAll(removed);
        }
        return new PendingResult<Status>(new Status(0));
    }

    private void follow(Context newContext)
    {
        LocationManager manager = (LocationManager) newContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager != locationManager)
        {
            // Another device (a new application) starts with no fences.
            fences.clear();
            inside.clear();
            // Only GPS fixes are followed, where Play services also uses network location.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, follower, Looper.getMainLooper());
            locationManager = manager;
            context = newContext;
        }
    }

    private void checkLocation(Location location)
    {
        for (Map.Entry<PendingIntent, List<Geofence>> entry : new ArrayList<Map.Entry<PendingIntent, List<Geofence>>>(fences.entrySet()))
        {
            ArrayList<String> dwelling = new ArrayList<String>();
            ArrayList<String> exited = new ArrayList<String>();
            for (Geofence geofence : entry.getValue())
            {
                float[] distance = new float[1];
                Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
                if (distance[0] <= geofence.radius)
                {
                    // Play services sends ENTER on entry and DWELL only after the loitering delay;
                    // this stub never sends ENTER and sends DWELL on the first location found
                    // inside.
                    if (inside.add(geofence) && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0)
                    {
                        dwelling.add(geofence.getRequestId());
                    }
                }
                else if (inside.remove(geofence) && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0)
                {
                    exited.add(geofence.getRequestId());
                }
            }
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_DWELL, dwelling);
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }
    }

    private void send(PendingIntent pendingIntent, int transition, ArrayList<String> requestIds)
    {
        if (requestIds.isEmpty())
        {
            return;
        }
        Intent event = new Intent();
        event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        event.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds);
        try
        {
            pendingIntent.send(context, 0, event);
        }
        catch (PendingIntent.CanceledException e)
        {
            removeGeofences(null, pendingIntent);
        }
    }
}
