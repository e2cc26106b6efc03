package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the result of a call, handed to the callback when it is set.
 * The stand-in's calls complete at once.
 */
public class PendingResult<R>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback)
    {
        callback.onResult(result);
    }
}
