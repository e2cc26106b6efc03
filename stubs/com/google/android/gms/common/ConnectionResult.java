package com.google.android.gms.common;

/**
 * Stand-in for Google Play services, which these machines lack: the result of a failed
 * connection. The stand-in client never fails, so it carries nothing.
 */
public class ConnectionResult
{
}
