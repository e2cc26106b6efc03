/*
 * Plain data for one geofence, written field by field, in declaration order, into
 * GeofenceService's storage file.
 */
package com.dorvezo.geofencing;

public class GeofenceInfo
{
    public String fenceKey;
    public Double latitude;
    public Double longitute;
    public float radius;
    public long expirationMs;
    public int dwell;
    public int notificationResponsiveness;
    public String monsterName;
    public String monsterNameAfterWeek;
    public int yearOfCreation;
    public int monthOfCreation;
    public int dayOfCreation;
}
