/*
 * Tests the bridge that asks Android for runtime permissions and answers the game through Unity's
 * log of UnitySendMessage calls. A request is an int enum passed to grantPermission: 0 is external
 * storage write, 1 is fine location and 2 is the camera. When the permission is missing, a
 * fragment asks Android and removes itself after reporting "true" or "false". Tests idle the main
 * looper so posted fragment work and results run before each check, and read the answers back from
 * ShadowLog.
 */
package com.dorvezo.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Runtime permissions and the settings screens (jobs 32 to 34). */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Clearing the log keeps answers() to the messages sent during this test.
        ShadowLog.clear();
    }

    /**
     * Collects the last argument of each callback message, in order. For a message ending in ",
     * true)" the substring starts after the last space and drops the closing parenthesis, giving
     * "true".
     */
    private static List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage(AndroidPermissionGranter, PermissionRequestCallbackInternal, ")) {
                answers.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1, item.msg.length() - 1));
            }
        }
        return answers;
    }

    /** Asks for the camera and answers as Android would, delivering the result to the fragment that asked. */
    private void askCameraAndAnswer(int[] grantResults) {
        Permissions.grantPermission(activity, 2);
        // Runs the posted work so the permission request shows up as an activity started for
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request code is the enum itself, 2 for the camera.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        Intent result = new Intent();
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA});
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // Once answered, the fragment must remove itself, leaving the activity with none.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void grantPermissionAnswersTheGame() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera already granted, the answer comes at once and no request is started.
        Permissions.grantPermission(activity, 2);
        assertEquals(List.of("true"), answers());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        askCameraAndAnswer(new int[] {PackageManager.PERMISSION_GRANTED});
        askCameraAndAnswer(new int[] {PackageManager.PERMISSION_DENIED});
        // Enum 7 starts no request, yet the game still gets one answer, "false", giving four
        // answers in all.
        Permissions.grantPermission(activity, 7);
        assertEquals(List.of("true", "true", "false", "false"), answers());
    }

    @Test
    public void theRequestOutlivesARecreatedActivity() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        Permissions.grantPermission(activity, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation destroys the activity while the request is pending. The FragmentManager
        // restores the fragment into the new activity, and it must still answer the game and
        // remove itself.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);
        fragment.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true"), answers());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void anEmptyResultIsARefusal() {
        // Android hands back empty result arrays when a request is interrupted, and the bridge
        // must read that as a refusal.
        askCameraAndAnswer(new int[0]);
        assertEquals(List.of("false"), answers());
    }

    @Test
    public void permissionGrantedCodes() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The return codes the test expects are 0 for granted, 1 for denied with a rationale to
        // show, and 2 for denied without one (external storage is never granted here). Enum 3
        // gives 3 and is the only one of these four calls that sends the game an answer, "false".
        assertEquals(0, Permissions.permissionGranted(activity, 1));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals(1, Permissions.permissionGranted(activity, 2));
        assertEquals(2, Permissions.permissionGranted(activity, 0));
        assertEquals(3, Permissions.permissionGranted(activity, 3));
        assertEquals(List.of("false"), answers());
    }

    @Test
    public void enumMapsToPermissions() throws Exception {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, Permissions.getPermissionStringFromEnumInt(0));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, Permissions.getPermissionStringFromEnumInt(1));
        assertEquals(Manifest.permission.CAMERA, Permissions.getPermissionStringFromEnumInt(2));
        try {
            // An enum with no permission throws, and the message names the value, here -1.
            Permissions.getPermissionStringFromEnumInt(-1);
            throw new AssertionError("an unknown enum must throw");
        } catch (Exception expected) {
            assertEquals("Error. Unknown permissionEnum -1", expected.getMessage());
        }
    }

    @Test
    public void opensLocationAndAppSettings() {
        Permissions.openLocationSettings(activity);
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        assertTrue((location.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Permissions.openAppSettings(activity);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        // The app settings screen opens on this package's own details page through a "package:"
        // URI.
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), app.getData());
    }
}
