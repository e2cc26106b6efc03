package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services: reads back the transition and the triggering fences that the
 * stand-in's GeofencingApi puts into a fence's PendingIntent. An intent that holds no transition
 * is an error.
 */
public class GeofencingEvent
{
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.requestIds";
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<Geofence>();

    private GeofencingEvent(Intent intent)
    {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null)
        {
            for (String id : ids)
            {
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent)
    {
        return new GeofencingEvent(intent);
    }

    public boolean hasError()
    {
        return transition == -1;
    }

    public int getErrorCode()
    {
        return hasError() ? GEOFENCE_NOT_AVAILABLE : -1;
    }

    public int getGeofenceTransition()
    {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences()
    {
        return triggeringGeofences;
    }
}
