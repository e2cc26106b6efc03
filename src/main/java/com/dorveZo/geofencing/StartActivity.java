/*
 * A static bridge that Unity code calls to start, bind and drive GeofenceService, and that also
 * checks the device for mock-location settings and apps. startService must run first. It starts
 * and binds the service, and the ServiceConnection callback later fills the shared mBoundService
 * field. Every other forwarding method does nothing while isBinded is false. While isBinded is
 * true but the callback has not yet arrived, each of them sleeps one second on the calling thread
 * and calls itself again. Fences are staged in the static fencesInfo list, either through
 * addGeofencesToMemory or by rebuilding it in pushOneFenceToStorage, and then handed to the
 * service in one addGeofences call.
 */
package com.dorvezo.geofencing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class StartActivity
{
    /**
     * The bound service instance. It is set only in onServiceConnected and is cleared on
     * disconnect or in stopService. Because it is static, every caller shares it.
     */
    private static GeofenceService mBoundService;
    /**
     * This flag becomes true as soon as bindService accepts the request, which can be before
     * onServiceConnected runs. That gap is why the forwarding methods can see isBinded true while
     * mBoundService is still null.
     */
    private static boolean isBinded = false;
    /**
     * The staging list that pushGeofencesToStorage hands to the service. pushOneFenceToStorage
     * overwrites its contents with what is read back from the service's file.
     */
    private static List<GeofenceInfo> fencesInfo = new ArrayList<GeofenceInfo>();

    private static String TAG = "Unity";

    // Connection used to bind to the geofence service
    private static ServiceConnection mConnection = new ServiceConnection() {
        // The binder is cast to GeofenceService.LocalBinder, so this only works when the service
        // runs in the same process and returns that binder type.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mBoundService = ((GeofenceService.LocalBinder)service).getService();
            isBinded = true;

            // Every new connection begins with activate(false). The service stays in that state
            // until enableService calls activate(true).
            mBoundService.activate(false);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            isBinded = false;
            // After a disconnect, forwarding calls see isBinded false and return without doing
            // anything, until startService binds again.
            mBoundService = null;
        }
    };

    /**
     * Needs UnityPlayer.currentActivity to be non-null. The service is both started and bound, so
     * under normal Android rules it keeps running after an unbind until stopService is called on
     * it.
     */
    public static void startService()
    {
        Activity gameActivity = UnityPlayer.currentActivity;

        Intent tmpIntent = new Intent(gameActivity, GeofenceService.class);
        gameActivity.startService(tmpIntent);
        // The flag records only whether the bind request was accepted. The service object arrives
        // later through mConnection.
        isBinded = gameActivity.bindService(tmpIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static void stopService()
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    // The retry has no limit. It keeps sleeping and recursing until
                    // onServiceConnected sets mBoundService or a disconnect clears isBinded.
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                stopService();
            } else {
                Activity gameActivity = UnityPlayer.currentActivity;
                Intent tmpIntent = new Intent(gameActivity, GeofenceService.class);

                if (mBoundService != null) {
                    // The service is flagged to stop before it is unbound and stopped, so it can
                    // see the request while it is still reachable.
                    mBoundService.setNeedToStop(true);
                    gameActivity.unbindService(mConnection);
                    gameActivity.stopService(tmpIntent);
                    isBinded = false;
                    // unbinding calls no onServiceDisconnected, so the stopped service is let go here
                    mBoundService = null;
                }
            }
        }
    }

    /**
     * This turns geofencing on in two steps: activate(true), then startLocationUpdates(true).
     * disableService undoes both, in the same order.
     */
    public static void enableService()
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                enableService();
            } else {
                if (mBoundService != null) {
                    mBoundService.activate(true);
                    mBoundService.startLocationUpdates(true);
                }
            }
        }
    }

    public static void disableService()
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                disableService();
            } else {
                if (mBoundService != null) {
                    mBoundService.activate(false);
                    mBoundService.stopLocationUpdates();
                }
            }
        }
    }

    /**
     * The six strings are passed through unchanged to the service's addSharedGeofeceInfo.
     */
    public static void saveSharedGeofenceInfo(String imagePath, String title, String message, String messageForOne,
                                              String messageForTwo, String messageForMultiple)
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                saveSharedGeofenceInfo(imagePath, title, message, messageForOne, messageForTwo, messageForMultiple);
            } else {
                if (mBoundService != null) {
                    mBoundService.addSharedGeofeceInfo(imagePath, title, message, messageForOne, messageForTwo, messageForMultiple);
                }
            }
        }
    }

    // function for adding geofences
    // adds geofences, and geofence info to that geofences to memory until pushed to storage
    public static void addGeofencesToMemory(String fenceKey, double lat, double longi, float rad, long expirationMs,
                                            int dwell, int notificationResponsiveness, String monsterName, String monsterNameAfterWeek,
                                            int creationY, int creationM, int creationD)
    {
        // Fences are deduplicated by key. If a key is already staged, the new values are ignored
        // rather than updated. For example, calling this twice for key "7" with different radii
        // keeps the first radius. Entries with a null key never count as matches.
        boolean alreadyInMemory = false;
        for (GeofenceInfo gi : fencesInfo) {
            if (gi.fenceKey != null && gi.fenceKey.equals(fenceKey)) {
                alreadyInMemory = true;
                break;
            }
        }

        if (!alreadyInMemory)
        {
            GeofenceInfo tmpGeofenceInfo = new GeofenceInfo();
            tmpGeofenceInfo.fenceKey = fenceKey;
            tmpGeofenceInfo.latitude = lat;
            tmpGeofenceInfo.longitute = longi;
            tmpGeofenceInfo.radius = rad;
            tmpGeofenceInfo.expirationMs = expirationMs;
            tmpGeofenceInfo.dwell = dwell;
            tmpGeofenceInfo.notificationResponsiveness = notificationResponsiveness;
            tmpGeofenceInfo.monsterName = monsterName;
            tmpGeofenceInfo.monsterNameAfterWeek = monsterNameAfterWeek;
            tmpGeofenceInfo.yearOfCreation = creationY;
            tmpGeofenceInfo.monthOfCreation = creationM;
            tmpGeofenceInfo.dayOfCreation = creationD;

            // Add the fence info to the geofences info stored in memory
            fencesInfo.add(tmpGeofenceInfo);
        }
    }

    /**
     * This empties only the in-memory staging list. Geofences already handed to the service stay
     * registered.
     */
    public static void clearGeofencesFromMemory()
    {
        fencesInfo.clear();
    }

    /**
     * Adds or replaces a single fence, then re-registers the whole set. The staged list is first
     * rebuilt from the service's stored file, so the stored fences are kept and the new one is
     * added to them.
     */
    public static void pushOneFenceToStorage(String fenceKey, double lat, double longi, float rad, long expirationMs,
                                             int dwell, int notificationResponsiveness, String monsterName, String monsterNameAfterWeek,
                                             int creationY, int creationM, int creationD)
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                pushOneFenceToStorage(fenceKey, lat, longi, rad, expirationMs, dwell, notificationResponsiveness,
                        monsterName, monsterNameAfterWeek, creationY, creationM, creationD);
            } else {
                if (mBoundService != null) {
                    // Clearing first throws away anything staged through addGeofencesToMemory that
                    // was not yet pushed. After this step the list mirrors the stored file.
                    fencesInfo.clear();

                    String allText = mBoundService.ReadFromFile(mBoundService.geofenceFileName);
                    String[] allLines = mBoundService.SplitToLines(allText);
                    String[] variables;

                    for (String line : allLines) {
                        // Get a list of the variables split by // in my file
                        variables = mBoundService.SplitToVariables(line);

                        // Only lines that split into exactly 12 fields are used, and every other
                        // line is skipped. An empty file reads as a single empty line, which
                        // splits into one field and yields no fences. A malformed numeric field
                        // makes the parse call throw NumberFormatException, which is not caught
                        // here.
                        if (variables.length == 12) {
                            // Make a new Geofence info and add it to the geofences
                            GeofenceInfo tmpFence = new GeofenceInfo();

                            tmpFence.fenceKey = variables[0];
                            tmpFence.latitude = Double.parseDouble(variables[1]);
                            tmpFence.longitute = Double.parseDouble(variables[2]);
                            tmpFence.radius = Float.parseFloat(variables[3]);
                            tmpFence.expirationMs = Long.parseLong(variables[4]);
                            tmpFence.dwell = Integer.parseInt(variables[5]);
                            tmpFence.notificationResponsiveness = Integer.parseInt(variables[6]);
                            tmpFence.monsterName = variables[7];
                            tmpFence.monsterNameAfterWeek = variables[8];
                            tmpFence.yearOfCreation = Integer.parseInt(variables[9]);
                            tmpFence.monthOfCreation = Integer.parseInt(variables[10]);
                            tmpFence.dayOfCreation = Integer.parseInt(variables[11]);

                            fencesInfo.add(tmpFence);
                        }
                    }


                    GeofenceInfo foundGeofenceInfo = null;
                    // Look for an existing fence with the same key
                    for (GeofenceInfo gi : fencesInfo) {
                        // Only the first stored fence with this key is removed. The replacement is
                        // then appended, so the key moves to the end. For example, stored keys A,
                        // B, C with B pushed give A, C, B.
                        if (gi.fenceKey.equals(fenceKey))
                        {
                            foundGeofenceInfo = gi;
                            break;
                        }
                    }

                    // If we found any remove it first
                    if (foundGeofenceInfo != null)
                        fencesInfo.remove(foundGeofenceInfo);

                    GeofenceInfo tmpGeofenceInfo = new GeofenceInfo();
                    tmpGeofenceInfo.fenceKey = fenceKey;
                    tmpGeofenceInfo.latitude = lat;
                    tmpGeofenceInfo.longitute = longi;
                    tmpGeofenceInfo.radius = rad;
                    tmpGeofenceInfo.expirationMs = expirationMs;
                    tmpGeofenceInfo.dwell = dwell;
                    tmpGeofenceInfo.notificationResponsiveness = notificationResponsiveness;
                    tmpGeofenceInfo.monsterName = monsterName;
                    tmpGeofenceInfo.monsterNameAfterWeek = monsterNameAfterWeek;
                    tmpGeofenceInfo.yearOfCreation = creationY;
                    tmpGeofenceInfo.monthOfCreation = creationM;
                    tmpGeofenceInfo.dayOfCreation = creationD;

                    // Add the fence info to the geofences info stored in memory
                    fencesInfo.add(tmpGeofenceInfo);

                    // The full rebuilt list is handed to the service, not just the one fence that
                    // changed.
                    pushGeofencesToStorage();
                }
            }
        }
    }

    public static void pushGeofencesToStorage() {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                pushGeofencesToStorage();
            } else {
                if (mBoundService != null) {
                    // The static list itself is passed, so anything the service does to its
                    // argument also affects the staging list.
                    mBoundService.addGeofences(fencesInfo);
                }
            }
        }
    }

    // Public function called from Unity to delete all active geofences
    public static void deleteGeofencesFromStorage()
    {
        // A false result is only logged. It also covers the case where the service was never
        // bound, because the helper then returns false.
        boolean isGeofesDeleted = deleteGeofencesFromStorageBool();

        if (!isGeofesDeleted)
            Log.i(TAG, "Geofences was not deleted or there was no geofences yet");
    }

    // Private bool method for deleting all active geofences
    private static boolean deleteGeofencesFromStorageBool()
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return deleteGeofencesFromStorageBool();
            } else {
                if (mBoundService != null) {
                    // The result is the service's own removeGeofences return value. This method
                    // returns false only when not bound.
                    return mBoundService.removeGeofences();
                }
            }
        }

        return false;
    }

    public static void deleteGeofencesFromStorageInRange(int minKey, int maxKey)
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                deleteGeofencesFromStorageInRange(minKey, maxKey);
            } else {
                if (mBoundService != null) {
                    // A false result is logged together with both bounds and otherwise ignored.
                    boolean ifGeofeceWasDeleted = mBoundService.removeGeofencesInRange(minKey, maxKey);

                    if (!ifGeofeceWasDeleted)
                        Log.i(TAG, "Geofences in range " + minKey + " " + maxKey + "was not deleted or there was no geofences yet.");
                }
            }
        }
    }

    public static void printAllGeofences()
    {
        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                printAllGeofences();
            } else {
                if (mBoundService != null) {
                    // This runs only once the service is connected. When not bound, nothing is
                    // printed and nothing is logged.
                    mBoundService.printAllGeofences();
                }
            }
        }
    }

    public static String[] getAllGeofencesIds()
    {
        // The method stays null when the service is not bound, so Unity callers must handle a null
        // array as well as an empty one.
        String[] output = null;

        if (isBinded) {
            if (mBoundService == null) {
                try {
                    Thread.sleep(1000);//1 seconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                output = getAllGeofencesIds();
            } else {
                // The service's id list is copied into a new String array, and toArray grows the
                // zero-length array to the list's size.
                output = mBoundService.getAllGeofencesIds().toArray(new String[0]);
            }
        }

        return output;
    }

    /**
     * Returns an empty string when there is no service or no location yet. Otherwise it returns
     * the double's default text form, for example "12.5".
     */
    public static String getLastLocationLongitude()
    {
        if (mBoundService != null)
            if (mBoundService.mLastLocation != null)
                return "" + mBoundService.mLastLocation.getLongitude();

        return "";
    }

    public static String getLastLocationLatitude()
    {
        if (mBoundService != null)
            if (mBoundService.mLastLocation != null)
                return "" + mBoundService.mLastLocation.getLatitude();

        return "";
    }

    /**
     * Reads the ALLOW_MOCK_LOCATION secure setting. A missing value or "0" means off, and any
     * other value counts as on.
     */
    public static boolean isMockSettingsON(Context context)
    {
        // returns true if mock location enabled, false if not enabled or not set.
        String allowMockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        if (allowMockLocation == null || allowMockLocation.equals("0"))
            return false;
        else
            return true;
    }

    /**
     * Scans every installed app's requested permissions and counts the other packages that ask for
     * ACCESS_MOCK_LOCATION. Packages that vanish between the list call and the lookup throw
     * NameNotFoundException, which is logged and skipped.
     */
    public static boolean areThereMockPermissionApps(Context context)
    {
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        // The app's own package is excluded, so this app declaring the permission
                        // does not count by itself.
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "Name not found: " + e.getMessage());
            }
        }

        if (count > 0)
            return true;
        return false;
    }
}
