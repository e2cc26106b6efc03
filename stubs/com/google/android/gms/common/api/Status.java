package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the outcome of a call, 0 being success.
 */
public class Status
{
    private final int statusCode;

    public Status(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public boolean isSuccess()
    {
        return statusCode == 0;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
