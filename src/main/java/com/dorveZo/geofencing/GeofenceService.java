/*
 * Keeps a set of circular geofences in a private text file and registers them with Google Play
 * services geofencing, while collecting fused location updates into mLastLocation. Clients bind
 * through LocalBinder and call addGeofences, removeGeofences or removeGeofencesInRange, which
 * rewrite the file, rebuild mGeofenceList from it and submit that list to the GeofencingApi. Each
 * connection of the GoogleApiClient reloads the stored fences and starts location updates, so
 * registrations return when the service is created or restarted. A second file, written by
 * activate, gates starting and stopping location updates, and add/remove results arrive
 * asynchronously in onResult.
 */
package com.dorvezo.geofencing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own callback for connection, connection failure, add/remove results and location
 * updates, so all of these arrive on this instance.
 */
public class GeofenceService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener
{
    /**
     * Rebuilt from the storage file by populateGeofenceList; it is the only list sent in a
     * GeofencingRequest.
     */
    protected ArrayList<Geofence> mGeofenceList;
    private LocationRequest mLocationRequest;
    /**
     * Number of chars ReadFromFile asks for on each call to read.
     */
    static final int READ_BLOCK_SIZE = 100;
    private final IBinder mBinder = new LocalBinder();
    private static String TAG = "Unity";
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Latest known location: seeded by getLastLocation in startLocationUpdates, which may return
     * null, then replaced on each update.
     */
    public Location mLastLocation;
    /**
     * Each line holds the 12 fields of one GeofenceInfo separated by " // ".
     */
    public final String geofenceFileName = "AndroidGeofences.txt";
    public final String geofenceSharedFileName = "AndroidSharedFenceInfo.txt";
    /**
     * Holds the text written by activate; only the exact content true lets location updates start.
     */
    public final String isActiveFileName = "GeofencesActive.txt";
    /**
     * Set only through setNeedToStop and read by onDestroy.
     */
    private boolean needToStop = false;
    public class LocalBinder extends Binder
    {
        /**
         * Package-private, so only callers in this package can reach the service through the
         * binder.
         */
        GeofenceService getService()
        {
            // Return this service instance so clients can call public methods
            return GeofenceService.this;
        }
    }

    @Override
    public void onCreate()
    {
        // The list must exist before connect, because onConnected reads it through addGeofences.
        mGeofenceList = new ArrayList<>();
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_STICKY the system recreates the service after it is killed; onCreate and this
        // connect then lead to onConnected, which re-registers the fences saved in the file.
        mGoogleApiClient.connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The service stops itself only after a client has called setNeedToStop(true); its
        // location updates and the client are released whenever the service is destroyed.
        if (needToStop)
        {
            stopSelf();
        }
        // removeLocationUpdates needs a connected client, so it is guarded; disconnect runs in
        // either case.
        if (mGoogleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Fences come from the storage file, not from a caller, so every reconnect re-registers
        // whatever was last saved.
        addGeofences(); // we know connection is on, this is safe

        // false selects the overload without a Looper, so updates arrive on the thread this
        // callback runs on.
        startLocationUpdates(false); // calls requestLocationUpdates
    }

    @Override
    public void onConnectionSuspended(int status)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    @Override
    public void onLocationChanged(Location location)
    {
        mLastLocation = location;
    }

    @Override
    public void onResult(Status status)
    {
        // Success needs no action; every failure code falls to the default branch and logs the
        // same message.
        if (status.isSuccess())
        {
        }
        else
        {
            int statusCode = status.getStatusCode();
            String errorMessage;
            switch (statusCode)
            {
            default:
                errorMessage = "GEOFENCE_SOME_ERROR";
                    break;
            }

            // Log the error
            Log.i(TAG,"location status:onResult:errorMessage:"+errorMessage);
        }
    }

    protected synchronized void buildGoogleApiClient()
    {
        // Only the LocationServices API is added, which serves both the fused location and the
        // geofencing calls below.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest()
    {
        // Built lazily on first use by startLocationUpdates and reused by later calls.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(20000);


        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(10000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    public void startLocationUpdates(boolean fromForeground)
    {
        // Updates start only when connected and the active file holds exactly true; a missing file
        // reads as empty, so nothing starts until activate(true) has run. Example: after
        // activate(false) the file holds false and this method does nothing.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && ReadFromFile(isActiveFileName).equals("true"))
        {
            if (mLocationRequest == null)
            {
                createLocationRequest();
            }
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient); // when adding geofence this is initial location
            // fromForeground delivers callbacks on the main Looper; otherwise the overload without
            // a Looper is used, which needs the calling thread to have one.
            if(fromForeground)
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, Looper.getMainLooper());
            }
            else
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }

        }
    }

    public void stopLocationUpdates()
    {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            // Updates are removed only if a request was ever built and the active file no longer
            // holds true, so callers must call activate(false) before this.
            if(mLocationRequest != null && !ReadFromFile(isActiveFileName).equals("true"))
            {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }

    public boolean getNeedToStop()
    {
        return needToStop;
    }

    public void setNeedToStop(boolean newValue)
    {
        needToStop = newValue;
    }

    public boolean addSharedGeofeceInfo(String imageName, String title, String noMonsterMessage, String singleMonsterMessage, String twoMonsterMessage, String multipleMonstersMessage)
    {
        String fileInput = "";
        // Fields are joined with " // " and ended by a newline, so none may contain either, or
        // reading back yields extra fields or lines. WriteToFile replaces the file, so only the
        // last set of messages is kept.
        fileInput += imageName + " // " + title + " // " + noMonsterMessage + " // " + singleMonsterMessage + " // " + twoMonsterMessage + " // " + multipleMonstersMessage + "\n";
        return WriteToFile(fileInput, geofenceSharedFileName);
    }

    public boolean addGeofences(List<GeofenceInfo> geofenceInfo)
    {
        // Storage is written first because populateGeofenceList rebuilds the list from the file
        // and addGeofencesToGPS sends that list; the given list replaces every fence stored
        // before. All three steps run even if an earlier one fails, and the result is true only if
        // all succeed.
        boolean retFile = addGeofencesToStorage(geofenceInfo);
        boolean retPopulate = populateGeofenceList();
        boolean retAdd = addGeofencesToGPS();

        return (retFile && retPopulate && retAdd);
    }

    public boolean addGeofences()
    {
        // Re-registers what is already stored; returns false when the client isn't connected, a
        // stored line is malformed, or no fences are stored.
        boolean retPopulate = populateGeofenceList();
        boolean retAdd = addGeofencesToGPS();

        return (retPopulate && retAdd);
    }

    public boolean removeGeofences()
    {
        // Clearing the file first keeps a later reconnect from restoring the removed fences.
        boolean retFile = removeGeofencesFromStorage();
        boolean retRemove = removeGeofencesFromGPS();

        return (retFile && retRemove);
    }

    /**
     * Bounds are inclusive: min 3, max 5 removes keys 3, 4 and 5. The GPS side is cleared entirely
     * and rebuilt from the rewritten file, because removeGeofencesFromGPS removes by pending
     * intent rather than by id.
     */
    public boolean removeGeofencesInRange(int min, int max)
    {
        boolean retFile = removeGeofencesFromStorageInRange(min,max); // removes geofences in range from storage
        boolean retRemove = removeGeofencesFromGPS(); // removes all geofences form GPS
        boolean retAdd = addGeofences(); // adds retained geofences from storage back to GPS

        return (retFile && retRemove && retAdd);
    }

    private boolean removeGeofencesFromStorageInRange(int min, int max)
    {
        String output = "";
        String fileContentsStorage = ReadFromFile(geofenceFileName);
        String [] lines = SplitToLines(fileContentsStorage);
        for(int i = 0; i < lines.length; i++)
        {
            String [] variables = SplitToVariables(lines[i]);
            try
            {
                // The first field is the fence key; a key that isn't an integer throws, is caught,
                // and its line is left out of the output. Example: min 3, max 5 keeps key 7 but
                // drops key 4 and key abc.
                int fenceNumber = Integer.parseInt(variables[0]);
                if(min > fenceNumber || max < fenceNumber)
                {
                    output += lines[i] + '\n';
                }
            }
            catch (Exception ex)
            {
            }
        }
        // The kept lines replace the whole file.
        return WriteToFile(output,geofenceFileName);
    }

    private boolean addGeofencesToStorage(List<GeofenceInfo> geofenceInfo)
    {
        String fileInput = "";
        for (int n = 0; n < geofenceInfo.size(); n++)
        {
            // Field order here sets the indexes populateGeofenceList parses: 0 key, 1 latitude, 2
            // longitute, 3 radius, 4 expiration, 5 dwell, 6 responsiveness; a null latitude or
            // longitute is written as the text null, which fails that parse.
            fileInput += geofenceInfo.get(n).fenceKey + " // " + geofenceInfo.get(n).latitude + " // " + geofenceInfo.get(n).longitute + " // " + geofenceInfo.get(n).radius + " // " + geofenceInfo.get(n).expirationMs + " // " + geofenceInfo.get(n).dwell + " // " + geofenceInfo.get(n).notificationResponsiveness + " // " + geofenceInfo.get(n).monsterName + " // " + geofenceInfo.get(n).monsterNameAfterWeek + " // " + geofenceInfo.get(n).yearOfCreation + " // " + geofenceInfo.get(n).monthOfCreation + " // " + geofenceInfo.get(n).dayOfCreation + "\n";
        }
        // Overwrites the file, so earlier fences are replaced, not appended to.
        return WriteToFile(fileInput, geofenceFileName);
    }

    private boolean populateGeofenceList()
    {
        boolean ret = true;

        String fileContentsStorage = ReadFromFile(geofenceFileName); // read file for geofences and their config
        String [] lines = SplitToLines(fileContentsStorage);
        // Cleared first so repeated loads don't duplicate fences.
        mGeofenceList.clear();
        for(int i = 0; i < lines.length; i++)
        {
            String [] variables = SplitToVariables(lines[i]);
            if(variables.length == 12) // each stored line holds the 12 fields written by addGeofencesToStorage
            {
                try
                {
                    // Only fields 0 to 6 are parsed; the names and creation date are not used
                    // here.
                    double lat = Double.parseDouble(variables[1]);
                    double lon = Double.parseDouble(variables[2]);
                    float rad = Float.parseFloat(variables[3]);
                    long exp = Long.parseLong(variables[4]);
                    int dwe = Integer.parseInt(variables[5]);
                    int res = Integer.parseInt(variables[6]);
                    // Each fence reports exit and dwell transitions; dwell fires after the stored
                    // loitering delay in milliseconds.
                    mGeofenceList.add(new Geofence.Builder()
                            .setRequestId(variables[0])
                            .setCircularRegion(lat, lon, rad)
                            .setExpirationDuration(exp)
                            .setLoiteringDelay(dwe)
                            .setNotificationResponsiveness(res)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                            .build());
                }
                catch(Exception ex){ret = false; Log.i(TAG, "Error: " + ex.getMessage()); }
            }
            else
            {
                ret = false; // malformed line
            }
        }
        // A bad line makes the result false, but the valid lines are still loaded.
        return ret;
    }

    private boolean addGeofencesToGPS()
    {
        boolean ret = false;
        if (mGoogleApiClient != null)
        {
            if (!mGoogleApiClient.isConnected())
            {
                Log.i(TAG, "Google not yet connected");
            }
            else
            {
                // An empty list is not sent, and the method returns false.
                if (mGeofenceList.size() == 0)
                {
                }
                else
                {
                    try
                    {
                        LocationServices.GeofencingApi.addGeofences(
                                mGoogleApiClient,
                                getGeofencingRequest(),
                                getGeofencePendingIntent()
                        ).setResultCallback(this);
                        // true means the request was submitted; the outcome arrives later in
                        // onResult.
                        ret = true;
                    }
                    catch (SecurityException securityException)
                    {
                        Log.i(TAG, "Invalid location permission. " + "You need to use ACCESS_FINE_LOCATION with geofences: " + securityException);
                    }
                }
            }
        }
        return ret;
    }

    private boolean removeGeofencesFromStorage() // all
    {
        // Writing an empty string leaves an empty file.
        return WriteToFile("",geofenceFileName);
    }

    private boolean removeGeofencesFromGPS() // all
    {
        boolean ret = false;
        if (mGoogleApiClient != null) // stops crash
        {
            if (!mGoogleApiClient.isConnected())
            {
                Log.i(TAG, "Google not yet connected");
            }
            else
            {
                try
                {
                    // Removes every fence registered with this pending intent; all fences added
                    // here share it, so this clears them all.
                    LocationServices.GeofencingApi.removeGeofences(
                            mGoogleApiClient,
                            getGeofencePendingIntent()
                    ).setResultCallback(this);
                    ret = true;
                }
                catch (SecurityException securityException)
                {
                    // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                    Log.i(TAG, "Invalid location permission. " + "You need to use ACCESS_FINE_LOCATION with geofences: " + securityException);
                }
            }
        }
        return ret;
    }

    private GeofencingRequest getGeofencingRequest()
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // No initial trigger when the geofences are added.
        builder.setInitialTrigger(0);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent()
    {
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public ArrayList<String> getAllGeofencesIds()
    {
        ArrayList<String> ids = new ArrayList<>();
        String fileContentsStorage = ReadFromFile(geofenceFileName); // read file for geofences and their config
        String [] lines = SplitToLines(fileContentsStorage);
        for(int i = 0; i < lines.length; i++)
        {
            String [] variables = SplitToVariables(lines[i]);
            // The key is field 0 of each line; the field count is not checked here.
            ids.add(variables[0]);
        }
        return ids;
    }

    public void printAllGeofences() // debug
    {
        String fileContentsStorage = ReadFromFile(geofenceFileName); // read file for geofences and their config
        String [] lines = SplitToLines(fileContentsStorage);
        for(String line : lines)
        {
            Log.i(TAG,line);
        }
    }

    public void activate(boolean param)
    {
        // Stored as the text true or false, matching the checks in startLocationUpdates and
        // stopLocationUpdates.
        String output = param + "";
        WriteToFile(output,isActiveFileName);
    }

    private boolean WriteToFile(String data, String fileName)
    {
        boolean ret = false;
        try
        {
            // MODE_PRIVATE replaces any existing file, so each call rewrites its whole content.
            FileOutputStream fout = this.openFileOutput(fileName, MODE_PRIVATE);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fout);
            try
            {
                outputWriter.write(data);
            }
            finally
            {
                // Closing in finally releases the stream even if write throws; a close failure
                // also reaches the catch and leaves the result false.
                outputWriter.close();
            }
            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    public String ReadFromFile(String fileName)
    {
        String s = "";
        try
        {
            FileInputStream fin = this.openFileInput(fileName);
            InputStreamReader InputRead = new InputStreamReader(fin);
            char[] inputBuffer = new char[READ_BLOCK_SIZE];
            String readstring;
            int charRead;
            // read returns -1 at end of stream, which ends the loop; chars are appended in blocks
            // of up to READ_BLOCK_SIZE.
            while ((charRead = InputRead.read(inputBuffer)) > 0)
            {
                // char to string conversion
                readstring = String.copyValueOf(inputBuffer, 0, charRead);
                s += readstring;
            }
            InputRead.close();
        }
        catch (Exception e)
        {
            // Any failure, such as a file not yet written, returns whatever was read so far, often
            // the empty string.
            e.getMessage();
        }
        return s;
    }

    public String[] SplitToLines(String input)
    {
        // A trailing separator yields no empty last element, since split drops trailing empty
        // strings.
        return input.split(System.getProperty("line.separator"));
    }

    public String[] SplitToVariables(String input)
    {
        // Splitting on " // " gives 12 parts for a fence line and 6 for a shared-info line.
        String[] variables = input.split(" // ");
        return variables;
    }
}
