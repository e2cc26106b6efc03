/*
 * Tests WebCamTextureCameraExt on the camera that Unity's player opened. Setup registers a back
 * camera whose shutter sound can be disabled, opens it through the player, resolves it and writes
 * a fixed set of raw parameters (flash, focus, picture and preview sizes, effect, ISO, exposure
 * lock) from which each test derives its expected values. Changes that the plug-in posts to the UI
 * thread become visible only after idling the main looper. Messages to the game are read back from
 * the "Unity" log, which is cleared at the end of setup so each test sees only its own.
 */
package com.BrasaLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/** The camera extension on the camera that Unity's WebCamTexture opened (jobs 1 to 10). */
@RunWith(RobolectricTestRunner.class)
public class WebCamTextureCameraExtTest {
    private UnityPlayerActivity activity;
    /**
     * The same Camera object the plug-in resolves, so parameter reads here see the plug-in's
     * writes.
     */
    private Camera camera;

    @Before
    public void openUnityCamera() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Makes UnityCamera_CanEnableAndDisableShutterSound true in the shutterSound test.
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);
        activity.mUnityPlayer.openCamera(0);
        camera = WebCamTextureCameraExt.UnityCaptureResolveObjects().camera;
        Camera.Parameters p = camera.getParameters();
        p.set("flash-mode-values", "off,on,auto,torch");
        p.set("flash-mode", "off");
        p.set("focus-mode-values", "auto,continuous-picture,continuous-video");
        // Picture and preview lists differ (1280x960 against 1280x720, 640x360 against 640x480),
        // so a test can tell which list a method used.
        p.set("picture-size-values", "1920x1080,1280x960,640x360,320x240");
        p.set("preview-size-values", "1920x1080,1280x720,640x480,320x240");
        p.set("effect-values", "none,mono");
        p.set("effect", "none");
        p.set("iso-values", "auto,ISO100,ISO200");
        p.set("iso", "auto");
        p.set("auto-exposure-lock-supported", "true");
        camera.setParameters(p);
        // Each test gets its own take-picture callback instead of one left behind by an earlier
        // test.
        WebCamTextureCameraExt.cbTakePicture = new PlayerCallback();
        // Drops log lines from opening the camera, so unityMessages returns only what the test
        // itself caused.
        ShadowLog.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins only the UnitySendMessage lines, each ended by a newline, so an assertion compares the
     * whole sequence and its order.
     */
    private static String unityMessages() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage(")) sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void resolvesUnityCameraAndFailsOnAnEmptyList() {
        WebCamTextureCameraExt.ResolveObjectsResult ret = WebCamTextureCameraExt.UnityCaptureResolveObjects();
        assertTrue(ret.ok);
        assertSame(camera, ret.camera);
        assertEquals(0, ret.cameraId);
        assertSame(activity.mUnityPlayer, ret.player);
        assertSame(activity, ret.playerActivity);

        // A second activity whose player has opened no camera becomes the one resolved; with its
        // empty camera list, ok is false.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertFalse(WebCamTextureCameraExt.UnityCaptureResolveObjects().ok);
    }

    @Test
    public void torchIsSetOnTheUiThread() throws Exception {
        assertTrue(WebCamTextureCameraExt.UnityCamera_HasTorch());
        // Unity calls from its own thread; the change waits for the UI thread.
        Thread unity = new Thread(() -> WebCamTextureCameraExt.UnityCamera_SetTorchEnabled(true));
        unity.start();
        unity.join();
        // The call from another thread only posts the change, so the torch still reads 0 until the
        // main looper is idled.
        assertEquals(0, WebCamTextureCameraExt.UnityCamera_IsTorchEnabled());
        idle();
        assertEquals(1, WebCamTextureCameraExt.UnityCamera_IsTorchEnabled());
        WebCamTextureCameraExt.UnityCamera_SetTorchEnabled(false);
        idle();
        assertEquals(0, WebCamTextureCameraExt.UnityCamera_IsTorchEnabled());
    }

    @Test
    public void flashModeCodesGoBothWays() {
        assertEquals("off,on,auto,torch", WebCamTextureCameraExt.Android_GetSupportedFlashModeNames());
        String[] names = {"off", "on", "auto"};
        for (int code = 0; code < 3; code++) {
            assertTrue(WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(code));
            WebCamTextureCameraExt.UnityCamera_SetFlashMode(code);
            idle();
            // Codes 0, 1 and 2 map to "off", "on" and "auto" in both directions; code 3 counts as
            // unsupported even though "torch" is listed.
            assertEquals(names[code], camera.getParameters().getFlashMode());
            assertEquals(code, WebCamTextureCameraExt.UnityCamera_GetFlashMode());
        }
        assertFalse(WebCamTextureCameraExt.UnityCamera_GetFlashModeSupported(3));
    }

    @Test
    public void focusModesAndAutofocus() {
        assertTrue(WebCamTextureCameraExt.UnityCapture_IsFocusSupported());
        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(1);
        idle();
        // With continuous-picture listed, mode 1 selects it and requests no autofocus, and
        // UnityCaptureAutofocus in that mode requests none either.
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        WebCamTextureCameraExt.UnityCaptureAutofocus();
        idle();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(0);
        idle();
        assertEquals("auto", camera.getParameters().getFocusMode());
        // Mode 0 selects "auto" and requests an autofocus at once; the calls that follow then run
        // with callbacks delivered in between.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        WebCamTextureCameraExt.UnityCaptureAuto00();
        idle();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        WebCamTextureCameraExt.UnityCaptureAuto00();
        idle();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        WebCamTextureCameraExt.UnityCaptureAutofocus();
        idle();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        Camera.Parameters p = camera.getParameters();
        // With continuous-picture removed from the list, mode 1 falls back to "auto", while mode 2
        // still picks continuous-video.
        p.set("focus-mode-values", "auto,continuous-video");
        camera.setParameters(p);
        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(1);
        idle();
        assertEquals("auto", camera.getParameters().getFocusMode());
        WebCamTextureCameraExt.UnityCaptureEnableAutofocus(2);
        idle();
        assertEquals("continuous-video", camera.getParameters().getFocusMode());
    }

    @Test
    public void propertiesKeepColorEffectAndFocusModeApart() throws Exception {
        Camera.Parameters p = camera.getParameters();
        // A preview size that is not the first entry, so PreviewSizes' value is seen to follow the
        // current setting.
        p.setPreviewSize(1280, 720);
        camera.setParameters(p);
        JSONObject props = new JSONObject(WebCamTextureCameraExt.UnityCamera_GetProperties());
        // ColorEffect and FocusModes read separate keys: the effect value is "none", the focus
        // value "auto" with the three listed modes.
        assertEquals("none", props.getJSONObject("ColorEffect").getString("value"));
        assertEquals("[\"none\",\"mono\"]", props.getJSONObject("ColorEffect").getJSONArray("avail").toString());
        assertEquals("auto", props.getJSONObject("FocusModes").getString("value"));
        assertEquals(3, props.getJSONObject("FocusModes").getJSONArray("avail").length());
        assertEquals("off", props.getJSONObject("SupportedFlashModes").getString("value"));
        // The exposure-lock flag appears as a one-element list.
        assertEquals("[\"true\"]", props.getJSONObject("AutoExposureLock").getJSONArray("avail").toString());
        assertEquals("1280x720", props.getJSONObject("PreviewSizes").getString("value"));
        assertEquals("[\"1920x1080\",\"1280x720\",\"640x480\",\"320x240\"]",
                props.getJSONObject("PreviewSizes").getJSONArray("avail").toString());
    }

    @Test
    public void takePictureAtTheNearestSizeAndAnswersTheGame() {
        // Asked for 1280x720 against 1920x1080, 1280x960, 640x360 and 320x240, the camera gets
        // 640x360 (as nearestResolutionRules also shows), which also becomes the last captured
        // size; the game object is answered with ok true and an empty msg.
        WebCamTextureCameraExt.UnityCamera_TakePicture(1280, 720, "GameObject");
        assertEquals(640, camera.getParameters().getPictureSize().width);
        assertEquals(360, camera.getParameters().getPictureSize().height);
        assertEquals(640, WebCamTextureCameraExt.UnityCamera_GetLastCapturedWidth());
        assertEquals(360, WebCamTextureCameraExt.UnityCamera_GetLastCapturedHeight());
        assertEquals("UnitySendMessage(GameObject, CallDelegateFromNative, {\"ok\":true,\"msg\":\"\"})\n", unityMessages());
        // A captured picture can be popped once; the second pop finds nothing.
        assertNotNull(WebCamTextureCameraExt.UnityCamera_PopCapturedPicture());
        assertNull(WebCamTextureCameraExt.UnityCamera_PopCapturedPicture());

        // Smaller than every listed size: the picture is taken at the current size.
        WebCamTextureCameraExt.UnityCamera_TakePicture(160, 120, "GameObject");
        // 160x120 is below every listed size, so 640x360 stays as the picture size.
        assertEquals(640, WebCamTextureCameraExt.UnityCamera_GetLastCapturedWidth());
        assertEquals(360, camera.getParameters().getPictureSize().height);
        assertNotNull(WebCamTextureCameraExt.UnityCamera_PopCapturedPicture());

        // StartPreview restarts a preview that was stopped outside the plug-in.
        camera.stopPreview();
        WebCamTextureCameraExt.UnityCamera_StartPreview();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void nearestResolutionRules() {
        // Flat width,height pairs: 1920x1080, 1280x960, 960x720, 640x360, 320x240.
        int[] sizes = {1920, 1080, 1280, 960, 960, 720, 640, 360, 320, 240};
        // An exact match is returned as is; 1280x720 gets 640x360, which has its shape, rather
        // than 1280x960, whose 960 exceeds 720; 1024x768 and 1000x1000 both get 960x720, the
        // largest pair within both bounds.
        assertArrayEquals(new int[] {1280, 960}, WebCamTextureCameraExt.GetNearestResolution(1280, 960, sizes));
        assertArrayEquals(new int[] {640, 360}, WebCamTextureCameraExt.GetNearestResolution(1280, 720, sizes));
        assertArrayEquals(new int[] {960, 720}, WebCamTextureCameraExt.GetNearestResolution(1024, 768, sizes));
        assertArrayEquals(new int[] {960, 720}, WebCamTextureCameraExt.GetNearestResolution(1000, 1000, sizes));
    }

    @Test
    public void isoIsSetOnlyToAListedValue() {
        assertEquals("auto,ISO100,ISO200", WebCamTextureCameraExt.UnityCamera_GetSupportedISOValues());
        // ISO200 is listed and is applied; ISO800 is not, so the value stays ISO200.
        WebCamTextureCameraExt.UnityCamera_SetISO("ISO200");
        assertEquals("ISO200", WebCamTextureCameraExt.UnityCamera_GetISO());
        WebCamTextureCameraExt.UnityCamera_SetISO("ISO800");
        assertEquals("ISO200", WebCamTextureCameraExt.UnityCamera_GetISO());
    }

    @Test
    public void isoKeyComesFromTheFlattenedParameters() {
        // With iso-values gone, the list and the key to set come from iso-speed-values and
        // iso-speed; then nv-picture-iso-values and nv-picture-iso; with none of them present,
        // both getters return "".
        Camera.Parameters p = camera.getParameters();
        p.remove("iso-values");
        p.remove("iso");
        p.set("iso-speed-values", "100,200");
        camera.setParameters(p);
        assertEquals("100,200", WebCamTextureCameraExt.UnityCamera_GetSupportedISOValues());
        WebCamTextureCameraExt.UnityCamera_SetISO("200");
        assertEquals("200", camera.getParameters().get("iso-speed"));
        assertEquals("200", WebCamTextureCameraExt.UnityCamera_GetISO());

        p.remove("iso-speed-values");
        p.set("nv-picture-iso-values", "auto,100,200,400");
        p.set("nv-picture-iso", "auto");
        camera.setParameters(p);
        assertEquals("auto,100,200,400", WebCamTextureCameraExt.UnityCamera_GetSupportedISOValues());
        assertEquals("auto", WebCamTextureCameraExt.UnityCamera_GetISO());
        WebCamTextureCameraExt.UnityCamera_SetISO("200");
        assertEquals("200", camera.getParameters().get("nv-picture-iso"));

        p.remove("nv-picture-iso-values");
        camera.setParameters(p);
        assertEquals("", WebCamTextureCameraExt.UnityCamera_GetSupportedISOValues());
        assertEquals("", WebCamTextureCameraExt.UnityCamera_GetISO());
    }

    @Test
    public void exposureLockAndClampedCompensation() {
        assertTrue(WebCamTextureCameraExt.UnityCamera_IsAutoExposureLockSupported());
        WebCamTextureCameraExt.UnityCamera_SetAutoExposureLock(true);
        assertTrue(camera.getParameters().getAutoExposureLock());
        int min = WebCamTextureCameraExt.UnityCamera_GetMinExposureCompensation();
        int max = WebCamTextureCameraExt.UnityCamera_GetMaxExposureCompensation();
        assertEquals(-6, min);
        assertEquals(6, max);
        // 20 and -20 lie outside the range from -6 to 6 and are clamped to its ends.
        WebCamTextureCameraExt.UnityCamera_SetExposureCompensation(20);
        assertEquals(max, camera.getParameters().getExposureCompensation());
        WebCamTextureCameraExt.UnityCamera_SetExposureCompensation(-20);
        assertEquals(min, camera.getParameters().getExposureCompensation());
    }

    @Test
    public void shutterSound() {
        assertTrue(WebCamTextureCameraExt.UnityCamera_CanEnableAndDisableShutterSound());
        WebCamTextureCameraExt.UnityCamera_EnableShutterSound(false);
        assertFalse(shadowOf(camera).isShutterSoundEnabled());
    }

    @Test
    public void pictureQualityIndexIsClamped() {
        // The index selects from the picture list in order (0 is 1920, 1 is 1280, 2 is 640, 3 is
        // 320); 9 clamps to 3 and -1 to 0, and the second argument true also sets the preview to
        // entry 2, 640x480.
        WebCamTextureCameraExt.UnityCamera_SetPictureQuality(2, true, true);
        assertEquals(640, camera.getParameters().getPictureSize().width);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        WebCamTextureCameraExt.UnityCamera_SetPictureQuality(9, false, true);
        assertEquals(320, camera.getParameters().getPictureSize().width);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        WebCamTextureCameraExt.UnityCamera_SetPictureQuality(-1, false, true);
        assertEquals(1920, camera.getParameters().getPictureSize().width);
    }

    @Test
    public void bestPreviewSizeIsTheLargestThatFitsTheScreen() {
        // For 800x600, the largest preview within both bounds is 640x480; at 100x100 none fits,
        // and 1920x1080 is used.
        WebCamTextureCameraExt.UnityCamera_SetBestPictureSize(800, 600);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        WebCamTextureCameraExt.UnityCamera_SetBestPictureSize(100, 100);
        assertEquals(1920, camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void playerCallbackAnswersOnceAndTimesOutAPendingCaller() {
        // Reset while "First" is still waiting answers it with ok false and "timed out";
        // Call(true) answers "Second", and the extra Call sends nothing more.
        PlayerCallback cb = new PlayerCallback("First");
        cb.Reset("Second");
        cb.Call(true);
        cb.Call(false, "again");
        assertEquals("UnitySendMessage(First, CallDelegateFromNative, {\"ok\":false,\"msg\":\"timed out\"})\n"
                + "UnitySendMessage(Second, CallDelegateFromNative, {\"ok\":true,\"msg\":\"\"})\n", unityMessages());
    }
}
