/*
 * Wraps one shared android.hardware.Camera in static methods for Unity: selecting a back-facing
 * camera, opening and closing it, and reading or changing picture size, view angles, focal length
 * and zoom. The camera and the chosen index are static fields shared by every call.
 * ChooseBackCamera should therefore run before OpenCamera, and every parameter method needs
 * OpenCamera to have succeeded and CloseCamera not yet to have run.
 */
package com.dorveZo.CameraPlugin;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraPlugin {

	private static Camera mcamera;
    /**
     * Index passed to Camera.open; it stays 0 unless ChooseBackCamera finds a back-facing camera.
     */
    private static int cameraID;
    private static String TAG = "Unity";

    public static void ChooseBackCamera(){
            // remembers the last back facing camera
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for ( int i = 0; i < numberOfCameras; i++ ) {
                    Camera.getCameraInfo( i, cameraInfo );
                    // The loop keeps overwriting, so the last match wins: with cameras 0 back, 1
                    // front, 2 back, cameraID becomes 2; with no back camera it is unchanged.
                    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                            cameraID = i;
                    }
            }
    }
    public static void OpenCamera() {
            try {
                    // A failure is logged and thrown on to the caller; mcamera is left unchanged,
                    // null if never opened.
                    mcamera = Camera.open(cameraID);
            } catch (RuntimeException e) {
                    Log.i(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                    throw e;
            }

    }
    public static void CloseCamera(){
            // Any RuntimeException, including the one from calling on a null camera when none is
            // open, is logged and not rethrown.
            try {
                    mcamera.stopPreview();
                    mcamera.release();
                    mcamera = null;
            } catch (RuntimeException e) {
                    Log.i(TAG, "Camera failed to close: " + e.getLocalizedMessage());
            }       
    }
	
	
	public static String[] AllAvailableSizes(){
		Camera.Parameters parameters = mcamera.getParameters();
		List<Camera.Size> s = parameters.getSupportedPictureSizes();
        String[] sizes = new String[s.size()];
        for (int i = 0; i<s.size(); i++){
        	// Each entry is "width height", e.g. "1920 1080", in the order the driver lists them.
        	sizes[i] = s.get(i).width+" "+s.get(i).height;
		}
        return sizes;
	}
    
    public static void SetPictureSize(int width, int height){
    	Camera.Parameters parameters = mcamera.getParameters();
		parameters.setPictureSize(width, height);
		// Camera.Parameters is a snapshot, so changes apply only once they are passed back through
		// setParameters.
		mcamera.setParameters(parameters);
    }
    public static String GetPictureSize(){
    	Camera.Parameters parameters = mcamera.getParameters();
		Camera.Size s = parameters.getPictureSize();
		return s.width+" "+s.height; 
    }
    
    public static float getHorizontalViewAngleOfBackCamera() {
        Camera.Parameters parameters = mcamera.getParameters();
        float horizontalViewAngle = parameters.getHorizontalViewAngle();
        return horizontalViewAngle;
    }
    public static float getVerticalViewAngleOfBackCamera() {
        Camera.Parameters parameters = mcamera.getParameters();
        float verticalViewAngle = parameters.getVerticalViewAngle();
        return verticalViewAngle;
    }
    public static float getFocalLengthOfBackCamera() {
        Camera.Parameters parameters = mcamera.getParameters();
        float focalLength = parameters.getFocalLength();
        return focalLength;
    }
    

    public static int getZoom() {
        Camera.Parameters parameters = mcamera.getParameters();
        // A value of -1 marks a camera without zoom support; otherwise the value is the current
        // zoom index.
        int value = -1;
        if (parameters.isZoomSupported()) {
            value = parameters.getZoom();
        }
        return value;
    }
    public static void setZoom(int zoomLevel) {
        Camera.Parameters parameters = mcamera.getParameters();
        boolean isZoomSupported = parameters.isZoomSupported();
        if (isZoomSupported) {
            parameters.setZoom(zoomLevel);
            mcamera.setParameters(parameters);
        } else {
            Log.i(TAG, "NOT SUPPORTED ZOOM!");
        }
    }

    
}
