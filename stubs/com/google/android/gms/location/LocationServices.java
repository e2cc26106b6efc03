package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: its location APIs, which here work on Android's own
 * LocationManager.
 */
public class LocationServices
{
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
