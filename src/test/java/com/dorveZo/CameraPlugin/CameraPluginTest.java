/*
 * Tests CameraPlugin's static camera handling on a device whose back camera has id 1. Setup
 * registers a front and a back camera, chooses the back one, opens it and reads the opened Camera
 * from the static mcamera field by reflection, and every test closes it afterwards. A nested
 * Camera shadow can make open throw, to show that a camera held by another app is reported to the
 * caller and leaves no camera stored.
 */
package com.dorveZo.CameraPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** CameraPlugin on its own back camera (jobs 11 to 14). */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    private Camera camera;

    @Before
    public void openBackCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        // The back camera is given id 1, not 0, so an opened id of 1 shows it was chosen by
        // facing.
        ShadowCamera.addCameraInfo(1, back);
        CameraPlugin.ChooseBackCamera();
        CameraPlugin.OpenCamera();
        camera = ReflectionHelpers.getStaticField(CameraPlugin.class, "mcamera");
    }

    @After
    public void close() {
        // Also runs after tests that already closed the camera.
        CameraPlugin.CloseCamera();
    }

    @Test
    public void opensTheBackCameraAndClosesIt() {
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        CameraPlugin.CloseCamera();
        assertTrue(org.robolectric.Shadows.shadowOf(camera).isReleased());
        assertEquals(null, ReflectionHelpers.getStaticField(CameraPlugin.class, "mcamera"));
    }

    /** The camera service, with the camera held by another app while busy is set. */
    @Implements(Camera.class)
    public static class CameraService extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow; the test resets it in finally so later
         * tests open normally.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // When not busy, the normal shadow open runs.
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = CameraService.class)
    public void aCameraThatFailsToOpenTellsTheCaller() {
        // Closing first leaves mcamera null, so after the failed open it can be checked to still
        // be null.
        CameraPlugin.CloseCamera();
        CameraService.busy = true;
        try {
            CameraPlugin.OpenCamera();
            fail("the caller must be told");
        } catch (RuntimeException expected) {
            assertEquals("Fail to connect to camera service", expected.getMessage());
        } finally {
            CameraService.busy = false;
        }
        assertNull(ReflectionHelpers.getStaticField(CameraPlugin.class, "mcamera"));
    }

    @Test
    public void listsSetsAndGetsPictureSizes() {
        // Sizes are formatted as "width height", from the shadow camera's default list.
        assertArrayEquals(new String[] {"320 240", "640 480", "800 600"}, CameraPlugin.AllAvailableSizes());
        CameraPlugin.SetPictureSize(640, 480);
        assertEquals("640 480", CameraPlugin.GetPictureSize());
    }

    @Test
    public void viewAnglesAndFocalLength() {
        Camera.Parameters p = camera.getParameters();
        p.set("horizontal-view-angle", "62.5");
        p.set("vertical-view-angle", "48.0");
        p.set("focal-length", "4.2");
        camera.setParameters(p);
        assertEquals(62.5f, CameraPlugin.getHorizontalViewAngleOfBackCamera(), 0f);
        assertEquals(48.0f, CameraPlugin.getVerticalViewAngleOfBackCamera(), 0f);
        assertEquals(4.2f, CameraPlugin.getFocalLengthOfBackCamera(), 0f);
    }

    @Test
    public void zoomOnlyWhenSupported() {
        // Without zoom support, getZoom gives -1 and setZoom only logs "NOT SUPPORTED ZOOM!" under
        // the "Unity" tag.
        assertEquals(-1, CameraPlugin.getZoom());
        CameraPlugin.setZoom(3);
        assertEquals("NOT SUPPORTED ZOOM!", ShadowLog.getLogsForTag("Unity").get(0).msg);

        Camera.Parameters p = camera.getParameters();
        // Raw keys turn zoom on with a maximum of 10, after which setZoom(3) is read back as 3.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        p.set("zoom", "0");
        camera.setParameters(p);
        assertEquals(0, CameraPlugin.getZoom());
        CameraPlugin.setZoom(3);
        assertEquals(3, CameraPlugin.getZoom());
    }
}
