/*
 * Maps small integers to Android permission names and handles them for Unity. It checks whether a
 * permission is held and reports the result to a fixed Unity GameObject through UnitySendMessage
 * as "true" or "false". When the permission is missing, it hands the request to a
 * FragmentExtended, passing the request code and the callback names. A separate query returns a
 * status code from 0 to 3, and on one manufacturer's devices it checks app-ops first. Two helpers
 * open the location settings screen and this app's settings screen.
 */
package com.dorvezo.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Permissions {
	/**
	 * Every UnitySendMessage call in this class targets this GameObject and this method, and
	 * FragmentExtended is given the same names.
	 */
	private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "AndroidPermissionGranter";
    private static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackInternal";
    
    
    /**
     * Maps 0, 1 and 2 to external-storage write, fine location and camera. Any other value is
     * logged and thrown, and both callers catch it.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception{
    	String permission;
		switch(permissionEnum) {
			case 0:
				permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
			case 1:
				permission = Manifest.permission.ACCESS_FINE_LOCATION;
				break;
			case 2:
				permission = Manifest.permission.CAMERA;
				break;

			default:
				Log.e("Unity", "Error. Unknown permissionEnum " + permissionEnum);
				throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
		}
		
		return permission;
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    public static void grantPermission (final Activity currentActivity, final int permissionEnum) 
   	{
   		// Checking System version
   		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
   			Log.i("Unity", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
   			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "true");
   			return;
   		}
   		// The enum value doubles as the request code, so each permission kind gets its own code:
   		// 0, 1 or 2.
   		final int PERMISSIONS_REQUEST_CODE = permissionEnum;

   	
		// grab all required permissions objects
		try { 
			final String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionEnum);
			// If the permission is already granted, Unity hears "true" right away and no fragment
			// is added.
			if (currentActivity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED) {
				// permission is already given. callback with "true" string for unity
				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "true");
			} else {
				 // permission is not yet given. prompt request
				final FragmentManager fragmentManager = currentActivity.getFragmentManager();
		        // This is our intermediate "transparent" Fragment
				Fragment request = new FragmentExtended(fragmentManager, PERMISSIONS_REQUEST_CODE, permissionFromEnumInt,
						UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME);

			    // commit the Fragment immediately without addToBackstack
			    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    // Container id 0 adds the fragment with no view. commit() schedules the
			    // transaction, so the fragment attaches later on the main thread.
			    fragmentTransaction.add(0, request);
			    fragmentTransaction.commit();
			}
		} catch (Exception e) { 
			// An unknown enum value or any other failure sends "false", so Unity still gets an
			// answer.
			Log.w("[Permissions]",String.format("Unable to request permission: %s", e.getMessage()));

			// There was an issue so we return false
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "false");
		} 
    }
    
    /**
     * 0 = Permission Granted
     * 1 = Permission Denied
     * 2 = Permission Disabled (Never Ask Again)
     * 3 = Can not check permission
     */
    public static int permissionGranted (final Activity currentActivity, final int permissionEnum)
    {
        try {
	    	String permission = getPermissionStringFromEnumInt(permissionEnum);
	    	
	    	// On KitKat and later, a device whose manufacturer matches this string takes the
	    	// app-ops path instead of the plain runtime check.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
	    		return hasSelfPermissionForXiaomi(currentActivity, permission);
	    	} else {
	    		int hasPermission = ContextCompat.checkSelfPermission(currentActivity.getApplicationContext(), permission);
    	    	if(hasPermission != PackageManager.PERMISSION_GRANTED) {
		    		// A denied permission with no rationale to show returns 2. If a rationale is
		    		// shown, it returns 1.
		    		if (!ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)) {
		    		    return 2;
		    		}
		    		else {
		    		    return 1;
		    		}
	    	    } else {
	    	    	return 0;
	    	    }
	    	}
        } catch (Exception e) { 
			// Here Unity also gets "false" through the request callback, and then the method falls
			// through to return 3.
			Log.w("[Permissions]",String.format("Unable to request permission: %s", e.getMessage()));

			// There was an issue so we return false
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "false");
		} 
        
    	return 3;
    }
    
	private static int hasSelfPermissionForXiaomi(Activity currentActivity ,String permission ){

        // A permission with no matching app op skips the app-ops checks and returns 0.
        String op = AppOpsManagerCompat.permissionToOp(permission);
        
        if (op != null)
        {
        	// noteOp reads this app's mode for the op and also records an access under its uid and
        	// package.
        	int result = AppOpsManagerCompat.noteOp(currentActivity, op, android.os.Process.myUid(), currentActivity.getPackageName());
            
        	// OPERATION ALLOWED - check the runtime permission
            if (result == AppOpsManagerCompat.MODE_ALLOWED)
            {
                if (ContextCompat.checkSelfPermission(currentActivity, permission) != PackageManager.PERMISSION_GRANTED )
                {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission))
                    {
                        return 2;
                    }
                    else
                    {
                        return 1;
                    }
                }
            }
            else
            {
            	// OPERATION NOT ALLOWED - PERMISSION DENIED
            	return 1;
            }
        }

        // Reached when there is no op, or when the op is allowed and the permission is granted.
        return 0;
    }
    
    public static void openLocationSettings (Activity currentActivity)
    {
    	Intent dialogIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	// FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
    	dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	currentActivity.startActivity(dialogIntent);
    }
    
    public static void openAppSettings (Activity currentActivity)
    {
    	Intent dialogIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    	// The package URI, built from this app's package name, points the details screen at this
    	// app.
    	Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
    	dialogIntent.setData(uri);
    	dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	currentActivity.startActivity(dialogIntent);
    }
}
