/*
 * Drives every plug-in once on a Robolectric-built UnityPlayerActivity and prints each returned
 * value together with the UnitySendMessage lines logged since the previous print. The device is
 * prepared first (permissions, system features, camera info, Bluetooth adapter state, sensors, a
 * bound geofence service), and only then is each plug-in called that reads it. print shares the
 * logsSeen counter across calls, so each Unity message is printed once, under the call that
 * produced it. Calls that post work to the UI thread are followed by idling the main looper so the
 * next read sees their effect.
 */
package dorveZo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import com.BrasaLix.Documents;
import com.BrasaLix.WebCamTextureCameraExt;
import com.dorveZo.CameraPlugin.CameraPlugin;
import com.dorvezo.bluetooth.Bluetooth;
import com.dorvezo.geofencing.GeofenceService;
import com.dorvezo.geofencing.StartActivity;
import com.dorvezo.motion.Motion;
import com.dorvezo.pedometer.Pedometer;
import com.dorvezo.permissions.Permissions;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The game's side, played once: Robolectric is the device, this class the Unity game. It gives
 * what a device would, calls each plug-in as a game does, and prints every value returned and
 * every UnitySendMessage. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the first "Unity" log item not yet examined; it only grows, so every message is
     * printed at most once across all print calls.
     */
    private int logsSeen = 0;

    private void print(String call, Object value) {
        // Object arrays such as the String[] from AllAvailableSizes are expanded with
        // Arrays.toString so their elements print; any other value goes through string
        // concatenation, so null prints as "null".
        System.out.println(call + " -> " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        // Idling first runs whatever the call posted to the main looper, so the messages it sends
        // are already in the log when the scan below starts.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only new items are checked: with 3 already seen and 5 logged, items 3 and 4 are examined
        // and logsSeen ends at 5; lines that are not UnitySendMessage are skipped but still
        // counted as seen.
        for (; logsSeen < logs.size(); logsSeen++) {
            if (logs.get(logsSeen).msg.startsWith("UnitySendMessage(")) {
                System.out.println("    game receives " + logs.get(logsSeen).msg);
            }
        }
    }

    @Test
    public void playTheGame() throws Exception {
        // setup() takes the activity through its lifecycle; its application, package manager and
        // system services are what every plug-in below works with.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Application app = activity.getApplication();
        // Granted before any plug-in call, so permission checks made later report camera and fine
        // location as granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        PackageManager pm = activity.getPackageManager();
        // Features are declared before the Bluetooth and Pedometer objects exist, so feature
        // queries they make report them present.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);

        // A back camera, opened by a WebCamTexture into Unity's list.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing before Unity's player opens it; openCamera(0) then
        // gives WebCamTextureCameraExt an open camera to resolve.
        ShadowCamera.addCameraInfo(0, back);
        activity.mUnityPlayer.openCamera(0);
        print("UnityCaptureResolveObjects().ok", WebCamTextureCameraExt.UnityCaptureResolveObjects().ok);
        print("UnityCamera_HasTorch", WebCamTextureCameraExt.UnityCamera_HasTorch());
        WebCamTextureCameraExt.UnityCamera_SetFlashMode(1);
        // The flash change only shows up after the main looper runs, so reading the mode without
        // this idle would still report the old one.
        shadowOf(Looper.getMainLooper()).idle();
        print("UnityCamera_GetFlashMode", WebCamTextureCameraExt.UnityCamera_GetFlashMode());
        print("Android_GetSupportedFlashModeNames", WebCamTextureCameraExt.Android_GetSupportedFlashModeNames());
        print("UnityCamera_GetProperties", WebCamTextureCameraExt.UnityCamera_GetProperties());
        // The result goes to the game object named PhotoReceiver as a UnitySendMessage, which the
        // following print lists.
        WebCamTextureCameraExt.UnityCamera_TakePicture(640, 480, "PhotoReceiver");
        print("UnityCamera_TakePicture(640, 480, PhotoReceiver)", "taken");

        // CameraPlugin holds its own camera, apart from Unity's: the back camera is chosen before
        // opening, read while open, and closed at the end to release it.
        CameraPlugin.ChooseBackCamera();
        CameraPlugin.OpenCamera();
        print("CameraPlugin.AllAvailableSizes", CameraPlugin.AllAvailableSizes());
        print("CameraPlugin.GetPictureSize", CameraPlugin.GetPictureSize());
        print("CameraPlugin.getZoom", CameraPlugin.getZoom());
        CameraPlugin.CloseCamera();

        // saveImageToExternal takes the image as Base64 text; it decodes it and writes it under
        // Pictures plus "/Example".
        String png = Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Base64.DEFAULT);
        print("Documents.saveImageToExternal(photo.png, /Example)", Documents.saveImageToExternal("photo.png", png, "/Example"));

        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both enabled and STATE_ON are set before the Bluetooth object is created, so
        // IsBluetoothOn reports true.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Bluetooth bluetooth = new Bluetooth(activity);
        bluetooth.Initialize();
        print("Bluetooth.IsBluetoothSupported", bluetooth.IsBluetoothSupported());
        print("Bluetooth.IsBluetoothOn", bluetooth.IsBluetoothOn());
        // The data must be set before advertising starts, and idling lets the advertise callback
        // run before IsBluetoothAdvertiseOnAndSupported is asked.
        bluetooth.setDataToSend("127.0.0.1", "Player One");
        bluetooth.StartAdvertising();
        shadowOf(Looper.getMainLooper()).idle();
        print("Bluetooth.IsBluetoothAdvertiseOnAndSupported", bluetooth.IsBluetoothAdvertiseOnAndSupported());
        bluetooth.StopAdvertising();

        // The device creates the geofence service that the game binds.
        GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();
        // Robolectric hands this service's binder to the bind that StartActivity.startService
        // makes, so every later static StartActivity call reaches this instance; the idle after
        // startService delivers the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(activity, GeofenceService.class), service.onBind(null));
        StartActivity.startService();
        shadowOf(Looper.getMainLooper()).idle();
        // One geofence with id "1" and radius 100, centred on the same coordinates that are
        // simulated below, so the reported location lies inside it.
        StartActivity.addGeofencesToMemory("1", 52.52, 13.40, 100f, -1, 0, 0, "goblin", "troll", 2026, 1, 1);
        // Geofences are added to memory, then written to storage, then the service is enabled, in
        // that order.
        StartActivity.pushGeofencesToStorage();
        StartActivity.enableService();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        // The simulated fix is what getLastLocationLatitude and getLastLocationLongitude read back
        // below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        print("StartActivity.getAllGeofencesIds", StartActivity.getAllGeofencesIds());
        print("StartActivity.getLastLocationLatitude", StartActivity.getLastLocationLatitude());
        print("StartActivity.getLastLocationLongitude", StartActivity.getLastLocationLongitude());

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // Both sensors are added to the manager before Motion and Pedometer are created, so they
        // can find them.
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(steps);
        // The instance is not kept; the results are read afterwards through Motion's static
        // methods.
        new Motion(activity, 0.01f, 0.01f);
        Motion.addOnSensorChangedListener((x, y, z, w, full) -> System.out.println("    motion listener gets " + x + ", " + y + ", " + z + ", " + w + ", " + full));
        // sendSensorEventToListeners delivers each event to every registered listener; two
        // rotation readings are sent before getVal4 is read.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0f, 0f, 0f, 1f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0.1f, 0.2f, 0.3f, 0.9f}).build());
        print("Motion.getVal4", Motion.getVal4());
        Pedometer pedometer = new Pedometer(activity);
        pedometer.Start();
        // The step count of 1234 is sent after Start, when a listener is registered; sent before
        // Start, it would reach no Pedometer listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[] {1234f}).build());
        print("Pedometer.GetSteps", Pedometer.GetSteps());
        pedometer.Stop();

        // Checked before grantPermission, so the printout shows the state before the request.
        print("Permissions.permissionGranted(camera)", Permissions.permissionGranted(activity, 2));
        Permissions.grantPermission(activity, 2);
        print("Permissions.grantPermission(camera)", "asked");

        NativeDialogs dialogs = new NativeDialogs(activity);
        // One button, labelled "OK"; the remaining arguments are passed as null and 0.
        dialogs.ShowMessageBox("Hello", "From the plug-in", new String[] {"OK"}, null, null, 0);
        print("NativeDialogs.ShowMessageBox", "shown");
        dialogs.setKeepScreenOn(true);
        print("NativeDialogs.getKeepScreenOn", dialogs.getKeepScreenOn());
        // A null listener is passed along with the music stream and a gain request; the printed
        // value is the plug-in's answer.
        print("NativeDialogs.requestAudioFocus", dialogs.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
        print("NativeDialogs.getNumber", NativeDialogs.getNumber());

        // Each callback prints what its billing step reports; startSetup is called before the
        // inventory and subscription queries.
        NativeGooglePlayIAP iap = new NativeGooglePlayIAP(activity, new NativeGooglePlayIAPCallbackInterface() {
            public void onIabSetupFinished(String requestId, int responseCode, String message) {
                System.out.println("    billing onIabSetupFinished " + responseCode + " " + message);
            }

            public void onQueryInventoryFinished(String requestId, int responseCode, String message, String inventoryJson) {
                System.out.println("    billing onQueryInventoryFinished " + responseCode + " " + inventoryJson);
            }

            public void onConsumeAsyncFinished(String requestId, String purchasesJson, String resultsJson) {
                System.out.println("    billing onConsumeAsyncFinished " + purchasesJson + " " + resultsJson);
            }

            public void onLaunchPurchaseFlowFinished(String requestId, int responseCode, String message, String inventoryJson) {
                System.out.println("    billing onLaunchPurchaseFlowFinished " + responseCode + " " + message);
            }
        }, "base64key");
        print("NativeGooglePlayIAP.startSetup", iap.startSetup());
        print("NativeGooglePlayIAP.queryInventoryAsync", iap.queryInventoryAsync(true, new String[] {"gold"}, new String[0]));
        print("NativeGooglePlayIAP.subscriptionsSupported", iap.subscriptionsSupported());
    }
}
