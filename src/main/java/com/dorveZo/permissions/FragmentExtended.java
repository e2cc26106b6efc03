/*
 * Asks the user for one Android runtime permission from a headless fragment and reports the answer
 * to a Unity game object. The constructor stores the request in the fragment arguments, and
 * onCreate reads it back so that a re-created fragment still has it. onStart sends the request.
 * The result handler replies "true" or "false" through UnitySendMessage, then removes the fragment
 * with its own manager.
 */
package com.dorvezo.permissions;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public final class FragmentExtended extends Fragment {

    private int PERMISSIONS_REQUEST_CODE;
    private String UNITY_CALLBACK_GAMEOBJECT_NAME;
    private String UNITY_CALLBACK_METHOD_NAME;
    private String permissionFromEnumInt;
    private FragmentManager fragmentManager;

    /**
     * The system re-creates the fragment through this constructor when it re-creates the activity;
     * onCreate then takes the request back from the arguments.
     */
    public FragmentExtended()
    {
    }

    public FragmentExtended(FragmentManager fManager, int permissionRequestCode, String permissionAsString,
                            String callbackGameObjectName, String callbackMethodName)
    {
        fragmentManager = fManager;
        PERMISSIONS_REQUEST_CODE = permissionRequestCode;
        UNITY_CALLBACK_GAMEOBJECT_NAME = callbackGameObjectName;
        UNITY_CALLBACK_METHOD_NAME = callbackMethodName;
        permissionFromEnumInt = permissionAsString;
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", permissionRequestCode);
        // The array order is fixed as permission, game object, then method, because onCreate reads
        // them back by index 0, 1 and 2.
        arguments.putStringArray("request", new String[] {permissionAsString, callbackGameObjectName, callbackMethodName});
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] request = getArguments().getStringArray("request");
        // Uses the manager the fragment is attached to instead of the one passed in, since only
        // this one exists after the system re-creates the fragment.
        fragmentManager = getFragmentManager();
        PERMISSIONS_REQUEST_CODE = getArguments().getInt("requestCode");
        permissionFromEnumInt = request[0];
        UNITY_CALLBACK_GAMEOBJECT_NAME = request[1];
        UNITY_CALLBACK_METHOD_NAME = request[2];
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onStart()
    {
        super.onStart();
        String permissions[] = {permissionFromEnumInt};

        // Fragment.requestPermissions needs API 23 (M), as the annotation marks.
        requestPermissions(permissions,PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code are ignored, and the fragment stays attached.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first result is read because onStart asks for one permission. An empty
            // array, as when the request is interrupted, reports "false".
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "true");
            } else {
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "false");
            }

            // Removing the fragment after replying stops a later onStart from asking again.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }
}
