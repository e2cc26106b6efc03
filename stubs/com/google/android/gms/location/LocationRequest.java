package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: how often locations are wanted. The stand-in's
 * FusedLocationApi asks GPS for updates at the interval.
 */
public class LocationRequest
{
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval;
    private long fastestInterval;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis)
    {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public long getInterval()
    {
        return interval;
    }
}
