package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services: the fences of one addGeofences call.
 */
public class GeofencingRequest
{
    public static class Builder
    {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder setInitialTrigger(int initialTrigger)
        {
            request.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences)
        {
            request.geofences.addAll(geofences);
            return this;
        }

        /**
         * build() hands back the builder's single request rather than a new one, and an empty
         * fence list does not throw as it does in Play services.
         */
        public GeofencingRequest build()
        {
            return request;
        }
    }

    private final List<Geofence> geofences = new ArrayList<Geofence>();
    private int initialTrigger;

    public List<Geofence> getGeofences()
    {
        return geofences;
    }
}
