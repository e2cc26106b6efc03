package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: a circular fence and the transitions it reports.
 */
public class Geofence
{
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    public static class Builder
    {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId)
        {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius)
        {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis)
        {
            geofence.expirationDuration = durationMillis;
            return this;
        }

        public Builder setLoiteringDelay(int delayMillis)
        {
            geofence.loiteringDelay = delayMillis;
            return this;
        }

        public Builder setNotificationResponsiveness(int responsivenessMillis)
        {
            geofence.notificationResponsiveness = responsivenessMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes)
        {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Play services' build rejects a fence with no request id, region, transition types or
         * expiration; this stub checks nothing and returns the one object every setter changed.
         */
        public Geofence build()
        {
            return geofence;
        }
    }

    private String requestId;
    double latitude;
    double longitude;
    float radius;
    long expirationDuration;
    int loiteringDelay;
    int notificationResponsiveness;
    int transitionTypes;

    public String getRequestId()
    {
        return requestId;
    }
}
