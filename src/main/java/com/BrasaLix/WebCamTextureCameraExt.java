/*
 * Reaches into the running Unity player by reflection to find the android.hardware.Camera that
 * Unity holds, then offers static helpers that read and change that camera's torch, flash, focus,
 * ISO, exposure, sizes and shutter sound, and take still pictures. Most public methods start by
 * calling UnityCaptureResolveObjects afresh instead of caching a camera, so each call works on
 * whatever camera Unity holds at that moment. Changes that must hold while the preview runs are
 * posted to the activity's UI thread through runOnUiThread, and a matching Impl method does the
 * work there. A taken picture is kept in a static buffer that UnityCamera_PopCapturedPicture hands
 * out, and its size is kept for the size getters. Integer flash modes mean 0 off, 1 on and 2 auto
 * throughout.
 */
package com.BrasaLix;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCamTextureCameraExt {
	/**
	 * Gates the informational logging; warnings and errors are logged whatever its value.
	 */
	public static boolean verbose = false;
	/**
	 * Enables extra diagnostic logging, including reflective reads of five more container fields
	 * in UnityCaptureResolveObjects and the preview size list in UnityCaptureTestResolve.
	 */
	public static boolean dbg = false;
	
	/**
	 * Result of one reflective lookup. Fields are filled in the order the lookup proceeds, so an
	 * early failure leaves later fields at their defaults while earlier ones stay set; ok becomes
	 * true only once a non-null Camera has been read.
	 */
	public static class ResolveObjectsResult {
		public Camera camera;
		/**
		 * Stays -1 until read; the shutter sound methods pass it to Camera.getCameraInfo.
		 */
		public int cameraId = -1;
		public UnityPlayer player;
		public Activity playerActivity;
		public boolean ok = false;
	}
	
	/**
	 * Reads the private mUnityPlayer field of UnityPlayer.currentActivity, and returns null after
	 * logging when the field is missing or not accessible. getDeclaredField searches only the
	 * activity's own class, not its superclasses, so the field has to be declared directly on that
	 * class.
	 */
	static UnityPlayer GetUnityPlayer() {
		try {
			Field fPlayer = UnityPlayer.currentActivity.getClass().getDeclaredField("mUnityPlayer");
			fPlayer.setAccessible(true);
			return (UnityPlayer)fPlayer.get(UnityPlayer.currentActivity);
		} catch(NoSuchFieldException e) {
			Log.d("Unity", "BrasaLix: Cannot get unity player : " +
					 e.toString());
		} catch(IllegalAccessException e) {
			Log.d("Unity", "BrasaLix: Cannot get unity player : " +
					 e.toString());
		}
		return null;
	}
	
	/**
	 * Resolution runs as a chain: the static currentActivity of UnityPlayer, its mUnityPlayer
	 * field, the player's field y cast to ArrayList, the first element of that list, then field h
	 * of that element as the camera id and field a as the Camera. Each step needs the one before,
	 * so a missing field throws NoSuchFieldException, which is logged with its stack trace, and
	 * the partly filled result is returned with ok false. Other runtime exceptions, such as a
	 * failed cast, are not caught here and reach the caller.
	 */
	public static ResolveObjectsResult UnityCaptureResolveObjects() {
		ResolveObjectsResult ret = new ResolveObjectsResult();
		ret.ok = false;
		try {
			Class<?> clsPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			// get current activity field
			Field fCurrentActivity = clsPlayer.getDeclaredField("currentActivity");
			fCurrentActivity.setAccessible(true);
			//
			// query the field
			//
			Activity currentActivity = (Activity)fCurrentActivity.get(null);
			// Stored before the player lookup, so the activity is in the result even when a later
			// step fails.
			ret.playerActivity = currentActivity;
			Field fPlayer = currentActivity.getClass().getDeclaredField("mUnityPlayer");
			// get the player
			fPlayer.setAccessible(true);
			UnityPlayer player = (UnityPlayer)fPlayer.get(currentActivity);
			ret.player = player;
			// get interesting field inside player object
			// start with the camera
			Field f = player.getClass().getDeclaredField("y");
			f.setAccessible(true);
			if (dbg) Log.d("Unity", "BrasaLix : y fieldType=" + f.getClass().getName());
			ArrayList cameraArrays = (ArrayList)f.get(player);
			int sz = cameraArrays.size();
			// An empty list leaves camera and cameraId at their defaults, while playerActivity and
			// player are already filled in.
			if (sz == 0) {
				Log.d("Unity", "BrasaLix: Error cannot resolve Unity camera! - Maybe Unity has crashed and restarted?");
			    ret.ok = false;
			} else {
				// Only the first element is used; any further elements are ignored.
				Object cameraContainer = cameraArrays.get(0);
				if( dbg ) Log.d("Unity", "BrasaLix : cameraContainer fieldType=" + cameraContainer.getClass().getName() );
				// the fields are looked up by their obfuscated names inside Unity's camera container
				// cameracontainer has a "a" field which is the camera instance
				if (dbg != false) {
					// These reads only log values, but any of the five fields being absent throws
					// NoSuchFieldException, so turning dbg on can make resolution fail where it
					// would otherwise succeed.
					Field fD = cameraContainer.getClass().getDeclaredField("d");
					fD.setAccessible(true);
					Field fH = cameraContainer.getClass().getDeclaredField("h");
					fH.setAccessible(true);
					Field fI = cameraContainer.getClass().getDeclaredField("i");
					fI.setAccessible(true);
					Field fJ = cameraContainer.getClass().getDeclaredField("j");
					fJ.setAccessible(true);
					Field fK = cameraContainer.getClass().getDeclaredField("k");
					fK.setAccessible(true);
					Log.d("Unity", "BrasaLix : d=" + fD.get(cameraContainer));
					Log.d("Unity", "BrasaLix : h=" + fH.get(cameraContainer));
					Log.d("Unity", "BrasaLix : i=" + fI.get(cameraContainer));
					Log.d("Unity", "BrasaLix : j=" + fJ.get(cameraContainer));
					Log.d("Unity", "BrasaLix : k=" + fK.get(cameraContainer));
				}
				// extract the camera id
				Field fCameraId = cameraContainer.getClass().getDeclaredField("h");
				fCameraId.setAccessible(true);
				// The value is unboxed into an int, so the field has to hold a non-null Integer; a
				// null or another type throws an exception that none of the catch blocks below
				// handle.
				ret.cameraId = (Integer) fCameraId.get(cameraContainer);
				// get the Camera
				Field fCameraInst = cameraContainer.getClass().getDeclaredField("a");
				if( dbg) Log.d("Unity", "BrasaLix : a fieldType=" + fCameraInst.getClass().getName());
				fCameraInst.setAccessible(true);
				Camera adkCamera = (Camera) fCameraInst.get(cameraContainer);
				ret.camera = adkCamera;
				// A null Camera is logged and leaves ok false, although camera and cameraId have
				// already been written.
				if (adkCamera == null) {
			    	Log.d("Unity", "BrasaLix: Unity didn't hold a referance to a Android Camera");			    
				} else {
				    ret.ok = true;
				}
			}
		} catch(ClassNotFoundException x) {
			Log.d("Unity", "BrasaLixExt: ClassNotFoundException");
			x.printStackTrace();
		} catch(NoSuchFieldException x) {
			Log.d("Unity", "BrasaLixExt: Exception getting Y field of UnityPlayer - NoSuchField");
			x.printStackTrace();
		} catch(IllegalAccessException x) {
			Log.d("Unity", "BrasaLixExt: Exception getting Y field of UnityPlayer - IllegalAccess");
			x.printStackTrace();
		}
		return ret;
	}

	// this is a debug method
	//
	public static void UnityCaptureTestResolve() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		if (!ret.ok) {
	    	  Log.d("Unity", "BrasaLix: Error the Android camera used by unity could not be resolved");			    
		} else {
			// check other things here - mostly for debugging
			if (ret.player == null) {
		    	  Log.d("Unity", "BrasaLix: Error the Android Unity player instance could not be resolved");			    
			} else {
				if (ret.camera == null) {
			    	  Log.d("Unity", "BrasaLix: Error the Camera Unity player could not be resolved.");			    
				} else {
					if (ret.playerActivity == null) {
				    	  Log.d("Unity", "BrasaLix: Error the playerActivity could not be resolved..");			    
					}
			    }
		   }
		}
		// runOnUiThread takes a Runnable; the Thread wrapper is never started, and its run()
		// simply calls the inner Runnable on the UI thread.
		ret.playerActivity.runOnUiThread(new Thread(new Runnable() {
			public void run() {
				if (verbose) Log.d("Unity", "BrasaLix: run(OnUiThread) - test succeeded");
			}
		}));
		// just for testing puposes
		if (dbg) {
				List<Size> tmpList = ret.camera.getParameters().getSupportedPreviewSizes();
				for (int i = 0; i < tmpList.size(); i++) {
					// Height over width, so 1280x720 logs 0.5625, the inverse of the
					// width-over-height ratio that GetNearestResolution uses.
					Double tmpRatio = ((double)(tmpList.get(i).height))/tmpList.get(i).width;
					Log.d("Unity", "BrasaLix: supported capture size : " + tmpList.get(i).width + " , " + tmpList.get(i).height + " aspect: " + tmpRatio);
				}
		}
	}

	/**
	 * Posts the change to the UI thread and returns; unless the caller is already on the UI
	 * thread, where runOnUiThread runs the task at once, the torch changes later, and
	 * UnityCamera_IsTorchEnabled can still report the old state right after this call.
	 */
	public static void UnityCamera_SetTorchEnabled(boolean value) {
		if (verbose) Log.d("Unity", "BrasaLix: setting torch enabled 1 : "+value);
		if (value == true) {
			// need to call runOnUiThread to change the property while Camera is active
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
			    	UnityCamera_SetTorchEnabledImpl(true);
				}
			}));			
		} else if (value == false) {
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
			    	UnityCamera_SetTorchEnabledImpl(false);
				}
			}));			
		}
	}

	/**
	 * Sets the torch only when the supported flash modes contain FLASH_MODE_TORCH; List.contains
	 * compares with equals, so the text must match exactly. Otherwise a warning is logged and the
	 * camera is left as it was.
	 */
	public static void UnityCamera_SetTorchEnabledImpl(boolean value) {
		if (verbose) Log.d("Unity", "BrasaLix: setting torch enabled 2 : " + value);
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		// getParameters returns a copy, so edits to params take effect only when passed back
		// through setParameters.
		Camera.Parameters params = ret.camera.getParameters();
	    boolean torchSupported = false;
	    if (params.getSupportedFlashModes() != null) {
	    	if (params.getSupportedFlashModes().contains(Parameters.FLASH_MODE_TORCH)) {
	    		if (verbose) Log.d("Unity", "BrasaLix: FLASH_MODE_TORCH supported." );
	    		torchSupported = true;
	    	}
	    }
	    if (torchSupported) {
			if (value == true) {
			    	if (verbose) Log.d("Unity", "BrasaLix: turning torch on");
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);		     
					ret.camera.setParameters(params);
	        } else {
			    	if (verbose) Log.d("Unity", "BrasaLix: turning torch off");
					// Turning the torch off sets FLASH_MODE_OFF, so an earlier on or auto flash
					// mode is not brought back.
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					ret.camera.setParameters(params);
	        }
	    } else {
	    	Log.d("Unity", "BrasaLix: Warning Torch not supported");
	    }
	}
	
	/**
	 * Maps the current flash mode text to 0, 1 or 2. The == tests compare string identity and
	 * match only the very same instance, so the lower-cased contains tests decide for equal text,
	 * and "off" is tested before "on". Example: "torch" contains none of off, on or auto, so
	 * unless it is the FLASH_MODE_TORCH instance itself it is logged as unexpected; either way 0
	 * is returned, as it is for "red-eye".
	 */
	public static int UnityCamera_GetFlashMode() {
		// this method reports any flash mode the camera is in,
		// even one that UnityCamera_SetFlashModeImpl() cannot set
		int mode = 0;
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters p = ret.camera.getParameters();
		String flashMode = p.getFlashMode();
		// A null mode counts as off, so a camera without flash reports 0.
		if( flashMode == null || flashMode == Parameters.FLASH_MODE_OFF || flashMode == "off" || flashMode.toLowerCase().contains("off"))
		{
			mode = 0;
		} else
		if( flashMode == Parameters.FLASH_MODE_ON || flashMode == "on" || flashMode.toLowerCase().contains("on"))
		{
			mode = 1;
		} else
		if( flashMode == Parameters.FLASH_MODE_AUTO || flashMode == "auto" || flashMode.toLowerCase().contains("auto"))
		{
			mode = 2;
		} else
		if( flashMode == Parameters.FLASH_MODE_TORCH )
		{
			// not supported yet
		} else
		{
			Log.d("Unity", "BrasaLix: unexpected flash mode: ->" + flashMode + "<-" );
		}
		return mode;
	}
	
	/**
	 * Joins the supported flash modes with commas, so off, on, torch gives "off,on,torch", and
	 * gives "" when the list is null or empty. The separator test compares ret with the literal by
	 * identity: ret starts as that literal, so the first mode gets no comma, and each
	 * concatenation makes a new string, so every later mode gets one.
	 */
	public static String Android_GetSupportedFlashModeNames() {
		ResolveObjectsResult resolveCam = UnityCaptureResolveObjects();
		Camera.Parameters params = resolveCam.camera.getParameters();
		String ret = "";
	    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().size() > 0) {
	    	for (String supportedFlashMode : params.getSupportedFlashModes()) {
	    		ret = ret+ (ret!=""? ',' : ""  ) + supportedFlashMode;
	    	}
	    }
	    return ret;
	}


	/**
	 * Returns 1 when the current flash mode text contains "torch" or "orch", and 0 otherwise,
	 * including when the mode is null.
	 */
	public static int UnityCamera_IsTorchEnabled() {
		int enabled = 0;
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters p = ret.camera.getParameters();
		String flashMode = p.getFlashMode();
		if (flashMode != null) {
			boolean result = false;
			if( flashMode == Parameters.FLASH_MODE_TORCH || flashMode.equalsIgnoreCase("torch") || flashMode.contains("torch") || flashMode.contains("orch")) {
				if( verbose ) Log.d("Unity", "BrasaLix : Setting torchmode to enabled.");
				result = true;
			}
			if( verbose) Log.d("Unity", "BrasaLix : current torchmode = " + flashMode + " UnityCamera_IsTorchEnabled=" + result);
			enabled = result? 1: 0;
		}
		return enabled;
	}

	/**
	 * True only when the supported flash modes contain FLASH_MODE_TORCH by equals; a null or empty
	 * list gives false.
	 */
	public static boolean UnityCamera_HasTorch() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters params = ret.camera.getParameters();
	    boolean torchSupported = false;
	    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().size() > 0) {
	    	torchSupported = params.getSupportedFlashModes().contains(Parameters.FLASH_MODE_TORCH);
	    }
	    if( verbose ) Log.d("Unity", "BrasaLix : UnityCamera_HasTorch = " + torchSupported);
	    return torchSupported;	    
	}

	/**
	 * True when auto, continuous-picture or continuous-video focus is listed; a camera listing
	 * only other focus modes gives false.
	 */
	public static boolean UnityCapture_IsFocusSupported() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters params = ret.camera.getParameters();
	    boolean supported = false;
	    if (params.getSupportedFocusModes() != null) {
	    	if (params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO))
	    		supported = true;
	    	if (params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
	    		supported = true;
	    	if (params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
	    		supported = true;
	    }
	    return supported;
	}

	/**
	 * Adds an entry under str_name holding name, value and avail, the last a JSON array of the
	 * given strings, empty when available is null. A null str_value leaves out the value key,
	 * because JSONObject.put with a null value removes the mapping. Any exception is logged, and
	 * if it comes before the final put, dict gets no entry for this name.
	 */
	static void CreatePropertyAsJSONObject( JSONObject dict, String str_name, String str_value, String[] available )
	{
	    try { 
	    	JSONObject j_obj = new JSONObject();
	        j_obj.put("name", str_name);
            j_obj.put("value", str_value );
	    	JSONArray avail = new JSONArray();
	        if (available != null) {
	            for (String str : available) {
	                avail.put(str);
	            }
	        }
	        j_obj.put("avail", avail);
	        dict.put(str_name, j_obj );
	    } catch(JSONException e){
		    Log.d("Unity", "BrasaLix: JSONException:" + e.toString());
	    } catch(Exception e){
		    Log.d("Unity", "BrasaLix: Exception:" + e.toString());
	    }
	}

	/**
	 * Same as the array form, but takes a List so the camera's supported-value lists can be passed
	 * as they are.
	 */
	static void CreatePropertyAsJSONObject( JSONObject dict, String str_name, String str_value, List<String> available )
	{
	    try { 
	    	JSONObject j_obj = new JSONObject();
	        j_obj.put("name", str_name);
            j_obj.put("value", str_value );
	    	JSONArray avail = new JSONArray();
	        if (available != null) {
	            for (String str : available) {
	                avail.put(str);
	            }
	        }
	        j_obj.put("avail", avail);
	        dict.put(str_name, j_obj );
	    } catch(JSONException e){
		    Log.d("Unity", "BrasaLix: JSONException:" + e.toString());
	    } catch(Exception e){
		    Log.d("Unity", "BrasaLix: Exception:" + e.toString());
	    }
	}

	/**
	 * Returns a JSON object as text, keyed by property name, each entry holding the current value
	 * and the allowed values. The boolean properties carry a one-element avail array saying
	 * whether the feature is supported, such as
	 * {"name":"VideoStabilization","value":"false","avail":["true"]}. The ""+ prefix turns a null
	 * getter result into the text "null".
	 */
	public static String UnityCamera_GetProperties() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters params = ret.camera.getParameters();
	    JSONObject objret = new JSONObject();
		String[] availVals = { ""+params.isVideoStabilizationSupported() };
	    CreatePropertyAsJSONObject(objret, "VideoStabilization", ""+params.getVideoStabilization(), availVals );
	    CreatePropertyAsJSONObject(objret, "ColorEffect", ""+params.getColorEffect(), params.getSupportedColorEffects() );
	    CreatePropertyAsJSONObject(objret, "FocusModes", ""+params.getFocusMode(), params.getSupportedFocusModes() );
	    CreatePropertyAsJSONObject(objret, "SupportedFlashModes", ""+params.getFlashMode(), params.getSupportedFlashModes() );
	    CreatePropertyAsJSONObject(objret, "Antibanding", ""+params.getAntibanding(), params.getSupportedAntibanding() );
		String[] AutoExposureLock_availVals = { ""+params.isAutoExposureLockSupported() };
	    CreatePropertyAsJSONObject(objret, "AutoExposureLock", ""+params.getAutoExposureLock(), AutoExposureLock_availVals );
		String[] AutoWhiteBalanceLock_availVals = { ""+params.isAutoWhiteBalanceLockSupported() };
	    CreatePropertyAsJSONObject(objret, "AutoWhiteBalanceLock", ""+params.getAutoWhiteBalanceLock(), AutoWhiteBalanceLock_availVals );

        List<String> supported_preview_sizes = new ArrayList<String>();
        for (Size sz : params.getSupportedPreviewSizes())
        	supported_preview_sizes.add( sz.width + "x" + sz.height);
	    // Sizes are written as width x height, such as "1280x720", for the current preview size
	    // and for every supported one.
	    CreatePropertyAsJSONObject(objret, "PreviewSizes", params.getPreviewSize().width + "x" + params.getPreviewSize().height, supported_preview_sizes.toArray(new String[0]) );

	    // JSONObject.put replaces an existing key, so this call and the FocusModes call below
	    // overwrite the entries made above; their value has no ""+ prefix, so a null setting
	    // leaves the value key out.
	    CreatePropertyAsJSONObject(objret, "Antibanding", params.getAntibanding(), params.getSupportedAntibanding() );

	    CreatePropertyAsJSONObject(objret, "FocusModes", params.getFocusMode(), params.getSupportedFocusModes() );

	    return objret.toString();
	}
	
	/**
	 * Cleared at the start of each UnityCaptureEnableAutofocusImpl call and set by the autofocus
	 * callback that call starts; UnityCaptureAuto00 does nothing until it is true.
	 */
	static boolean autofocusCallbackWasGiven = false;
	
	/**
	 * Sorts each supported flash mode by substring, testing "on" before "off" and "auto", then
	 * returns the flag for mode 0, 1 or 2; any other mode logs an error and returns false.
	 * Example: off, auto, torch, red-eye set the off and auto flags, so mode 1 returns false, and
	 * torch and red-eye match none of the three.
	 */
	public static boolean UnityCamera_GetFlashModeSupported(int mode) {
		// check supported flash modes
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters params = ret.camera.getParameters();
	    boolean onSupported = false;
	    boolean offSupported = false;
	    boolean autoSupported = false;
	    
	    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().size() > 0) {
	    	for (String supportedFlashMode : params.getSupportedFlashModes()) {
	    		if( dbg ) Log.d("Unity", "BrasaLix: Supported flashmode :" + supportedFlashMode);
	    		if( supportedFlashMode == Parameters.FLASH_MODE_ON || supportedFlashMode.toLowerCase().contains("on") ) {
	    			onSupported = true;
	    		} else if( supportedFlashMode == Parameters.FLASH_MODE_OFF || supportedFlashMode.toLowerCase().contains("off")) {
	    			offSupported = true;
	    		} else if( supportedFlashMode == Parameters.FLASH_MODE_AUTO || supportedFlashMode.toLowerCase().contains("auto") ) {
	    			autoSupported = true;
	    		}
	    	}
	    }
	    if( dbg ) Log.d("Unity", "BrasaLix : off=" + offSupported + " on=" + onSupported + " auto=" + autoSupported);
	    boolean supported = false;
	    if ( mode == 0) {
	    	supported = offSupported;
	    } else if (mode == 1) {
	    	supported = onSupported;
	    } else if (mode == 2) {
	    	supported = autoSupported;
	    } else {
	    	Log.d("Unity", "BrasaLix: Error checking if unknown flash mode is supportd : " + mode);
	    }
    	return supported;
	}
	
	/**
	 * Posts UnityCamera_SetFlashModeImpl with the mode to the UI thread for 0, 1 or 2; any other
	 * value only logs an error. smode is used for logging alone.
	 */
	public static void UnityCamera_SetFlashMode(int value) {
		String smode = "";
		if( value == 0 )
			smode = "Off";
		else if( value == 1 )
			smode = "On";
		else if( value == 2 )
			smode = "Auto";
		else
			smode = "?";

		if (verbose) Log.d("Unity", "BrasaLix: Native, Setting flash mode = " + value + " ( "+smode+" ) " );

    	if (value == 0) {
			// need to do this on UI Thread so flash stays enabled while active
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
			    	UnityCamera_SetFlashModeImpl(0);
				}
			}));
    	} else if (value == 1) {
			// need to do this on UI Thread so flash stays enabled while active
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
			    	UnityCamera_SetFlashModeImpl(1);
				}
			}));
    	} else if (value == 2) {
			// need to do this on UI Thread so flash stays enabled while active
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
			    	UnityCamera_SetFlashModeImpl(2);
				}
			}));
    	} else {
			Log.d("Unity", "BrasaLix: Error unknown flash mode : " + value);
    	}
	}
	
	/**
	 * Sorts the supported flash modes with the same substring tests as
	 * UnityCamera_GetFlashModeSupported, then sets off, on or auto when the requested mode is both
	 * 0, 1 or 2 and listed. Otherwise the camera is left unchanged and an error is logged.
	 */
	public static void UnityCamera_SetFlashModeImpl(int value) {
		// implementation of set flash mode - requires UI Thread
	    ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
	    boolean onSupported = false;
	    boolean offSupported = false;
	    boolean autoSupported = false;
		String smode = "";
		if( value == 0 )
			smode = "Off";
		else if( value == 1 )
			smode = "On";
		else if( value == 2 )
			smode = "Auto";
		else
			smode = "?";
		if (verbose) Log.d("Unity", "BrasaLix: Native, Setting flash mode = " + value + " ( "+smode+" ) " );
		// check supported flash modes
	    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().size() > 0) {
	    	for (String supportedFlashMode : params.getSupportedFlashModes()) {
	    		if( verbose ) Log.d("Unity", "BrasaLix: Supported flashmode :" + supportedFlashMode + " android.hardware.Camera.Parameters.FLASH_MODE_ON = on");
	    		if( supportedFlashMode == Parameters.FLASH_MODE_ON || supportedFlashMode.toLowerCase().contains("on") ) {
	    			onSupported = true;
	    		} else if( supportedFlashMode == Parameters.FLASH_MODE_OFF || supportedFlashMode.toLowerCase().contains("off")) {
	    			offSupported = true;
	    		} else if( supportedFlashMode == Parameters.FLASH_MODE_AUTO || supportedFlashMode.toLowerCase().contains("auto") ) {
	    			autoSupported = true;
	    		}
	    	}
	    } else {
	    	Log.d("Unity", "BrasaLix: No supported flash modes");
	    }
			// enable the selected flash mode if it's supported
			if( value == 0 && offSupported == true ) {
				params.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
				ret.camera.setParameters(params);
			} else if( value == 1 && onSupported == true ) {
				params.setFlashMode( Camera.Parameters.FLASH_MODE_ON );
				ret.camera.setParameters(params);
			} else if( value == 2 && autoSupported == true ) {
				params.setFlashMode( Camera.Parameters.FLASH_MODE_AUTO );
				ret.camera.setParameters(params);
			} else {
				Log.d("Unity", "CameraCapureKit: Error invalid flash mode  : " + value);
			}
			// Logged whether or not parameters were applied above.
			if (verbose) Log.d("Unity", "BrasaLix: Applying Camera parameters" );
    }
	
	/**
	 * Starts a one-off autofocus only after an autofocus begun by UnityCaptureEnableAutofocusImpl
	 * has reported back, and only while the focus mode is FOCUS_MODE_AUTO; otherwise it only logs.
	 * Its own callback only logs, so the flag stays true and later calls keep passing the gate
	 * until UnityCaptureEnableAutofocusImpl runs again.
	 */
	public static void UnityCaptureAuto00() {
		// only initiate this when a previous autofocus was done
		if (autofocusCallbackWasGiven) {
		    Camera.Parameters params = UnityCaptureResolveObjects().camera.getParameters();
		    // check for FOCUS_MODE_AUTO
		    if (!params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
		    	if (verbose) Log.d("Unity", "BrasaLix: autofocus not available");
		    } else {
		    	// The mode is read from a fresh parameters copy, taken through another resolution.
		    	if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(UnityCaptureResolveObjects().camera.getParameters().getFocusMode())) {
					if (verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not set.");
		    	} else {
					UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
					    public void run() {
							if (verbose) Log.d("Unity", "BrasaLix: run(OnUiThread)");
					    	ResolveObjectsResult ret = UnityCaptureResolveObjects();
							// Camera.autoFocus returns at once; onAutoFocus arrives later, with
							// success false when focus did not lock.
							ret.camera.autoFocus(new Camera.AutoFocusCallback() {
							    public void onAutoFocus(boolean success, Camera camera) {
							    	if( verbose) Log.d("Unity", "BrasaLix: AutoFocus Callback ok="+success);
								}
							});
						}
					}));			
		    	}
		    }
		}
		else {
			Log.i("Unity","there was no callback yet");
		}
	}
	
	/**
	 * Same as UnityCaptureAuto00 without the flag gate, so it can start focusing before any
	 * earlier autofocus has reported back.
	 */
	public static void UnityCaptureAutofocus() {
	    Camera.Parameters params = UnityCaptureResolveObjects().camera.getParameters();
	    // check for FOCUS_MODE_AUTO
	    if (!params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
	    	Log.d("Unity", "BrasaLix: autofocus not available");
	    } else {
	    	if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(UnityCaptureResolveObjects().camera.getParameters().getFocusMode())) {
				if (verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not set.");
	    	} else {
				UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
				    public void run() {
						if (verbose) Log.d("Unity", "BrasaLix: run(OnUiThread)");
				    	ResolveObjectsResult ret = UnityCaptureResolveObjects();
						ret.camera.autoFocus(new Camera.AutoFocusCallback() {
						    public void onAutoFocus(boolean success, Camera camera) {
						    	if( verbose) Log.d("Unity", "BrasaLix: AutoFocus Callback ok="+success);
							}
						});
					}
				}));			
	    	}
	    }
	}

    /**
     * Reset with the caller's id by UnityCamera_TakePicture and called from jpegCallback with the
     * outcome, so each capture reports under the id given for it.
     */
    static PlayerCallback cbTakePicture = new PlayerCallback();
	
    /**
     * Milliseconds at the start of the latest UnityCamera_TakePicture; used only to log how long
     * each callback took.
     */
    static Long tsTakePicture = 0L;
    /**
     * Written by jpegCallback and cleared by UnityCamera_PopCapturedPicture and
     * UnityCamera_StartPreview, so it holds at most the latest JPEG.
     */
    static public byte[] _capturedPicture;
	
	static Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
		public void onShutter() {
			if (verbose) {
				// Integer division of milliseconds by 1000 truncates, so 2500 ms logs as 2 secs.
				Long durUntilShutterReturned = (System.currentTimeMillis() - WebCamTextureCameraExt.tsTakePicture )/1000;
				Log.d("Unity", "BrasaLix: Take Photo - Shutter; dur="+durUntilShutterReturned+" secs");
			}
		}
	};

	// called when there's RAW image data ready.
	static Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			if (verbose) {
				Long durUntilTakePictureReturned = (System.currentTimeMillis() - WebCamTextureCameraExt.tsTakePicture )/1000;
				Log.d("Unity", "BrasaLix: Take Photo - Raw Callback ( jpeg ); dur="+durUntilTakePictureReturned+" secs");
			}
		}
	};
    static PictureCallback jpegCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			if (verbose) {
				Long durUntilTakePictureReturned = (System.currentTimeMillis() - WebCamTextureCameraExt.tsTakePicture )/1000;
				Log.d("Unity", "BrasaLix: Take Photo - JPEG Callback ( jpeg ); dur="+durUntilTakePictureReturned+" secs");
			}
			// A null buffer is reported as a failure with a message; otherwise the buffer is
			// stored before the callback is called, so whoever receives it can pop the picture at
			// once.
			if (data == null) {
		    	cbTakePicture.Call(false, "failed to capture image");
		    } else {
		        _capturedPicture = data;
				cbTakePicture.Call( true );
			}
		}
	};
    
	/**
	 * Resets the callback with cbid, sets JPEG quality 100 and the supported picture size nearest
	 * the request, records that size, clears the preview callbacks and starts the capture. The
	 * picture arrives later through jpegCallback, which reports through cbTakePicture.
	 */
	public static void UnityCamera_TakePicture( int captureW, int captureH, String cbid )
	{
		if( verbose ) Log.d("Unity", "BrasaLix: UnityCamera_TakePicture.");
		tsTakePicture = System.currentTimeMillis();
	    cbTakePicture.Reset( cbid );
    	Camera cam = UnityCaptureResolveObjects().camera;
        Parameters params = cam.getParameters();
        boolean changed = true;
        // The size logged here is the previous capture's, since lastCaptureWidth and
        // lastCaptureHeight are updated below.
        if (verbose) Log.d("Unity", "BrasaLix: setting JPEG quality to "+100 +", pictureSize = "+lastCaptureWidth+" , "+lastCaptureHeight);
        params.setJpegQuality(100);
        // get and set the nearest supported resolution
        int[] sizes = GetSupportedCaptureSizes(); // the dimensions of all available resolutions, i.e.: {320,240,1024,768}
        int[] nearest = GetNearestResolution(captureW, captureH, sizes); // the resolution image will be taken in.
        if (nearest == null) {
            // no supported size fits the request, so the camera's current picture size is kept
            nearest = new int[] { params.getPictureSize().width, params.getPictureSize().height };
        }
        params.setPictureSize(nearest[0], nearest[1]);
        // update the stored width/height for quick calls to get
        // latest dimensions of image
        lastCaptureWidth = nearest[0];
        lastCaptureHeight = nearest[1];
	    if (changed) {
	        cam.setParameters(params);
	    }
        if (verbose) Log.d("Unity", "Before command to take picture.");
	    System.gc();
	    // Both preview callbacks are cleared before takePicture, so no preview frame callback is
	    // registered during the capture.
	    cam.setPreviewCallback(null);
	    cam.setOneShotPreviewCallback(null);
	    // Android's Camera stops the preview after takePicture; UnityCamera_StartPreview starts it
	    // again.
	    cam.takePicture(shutter, rawCallback, jpegCallback);
	}

	// returns a list of all supported capture sizes
	static int[] GetSupportedCaptureSizes()
	{
		// Starts empty, so every resolution failure below returns a zero-length array after
		// logging.
		int[] resultList = new int[0];
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    boolean testok = true;
		if (!ret.ok) {
	    	  Log.d("Unity", "BrasaLix: Error the Android camera used by unity could not be resolved");			    
	    	  testok = false;		    
		} else {
			if (ret.player == null) {
		    	  Log.d("Unity", "BrasaLix: Error the Android Unity player instance could not be resolved");			    
		    	  testok = false;		    
			} else {
				if (ret.camera == null) {
			    	  Log.d("Unity", "BrasaLix: Error the Camera Unity player could not be resolved.");			    
			    	  testok = false;		    
				} else {
					if (ret.playerActivity == null) {
					    Log.d("Unity", "BrasaLix: Error the playerActivity could not be resolved..");
						testok = false;
					}
			    }
		   }
		}
		if (testok) {
			List<Size> tmpList = ret.camera.getParameters().getSupportedPictureSizes();
			// Two ints per size, so n sizes give 2n entries in width, height order, such as
			// {1920,1080,1280,720}.
			resultList = new int[tmpList.size()*2];
			for (int i = 0; i < tmpList.size(); i++) {
				resultList[i*2] = tmpList.get(i).width;
				resultList[i*2+1] = tmpList.get(i).height;
			}
			return resultList;
		}
		Log.d("Unity", "BrasaLix: Error GetSupportedCaptureSizes..");
		return resultList;
	}
	// selects the best possible camera capture
	// resolution to use from the available
	// ones based on the passed in req width - height
	//
	// the returned array will contain the width at
	// index 0 and height at index 1
	static int[] GetNearestResolution( int preferedWidth, int preferedHeight, int[] allResolutions )
	{
		float aspectRatio;
		int[] resultList=null;
		
		// Width over height, as every ratio it is compared with, so a 1280x720 request gives 1.78.
		aspectRatio=(float)preferedWidth/(float)preferedHeight;
		// loop through all reported available
		// resolutions and see if the passed
		// in resolution is found
		for (int i = 0; i < allResolutions.length-1; i+=2) {
			// An exact width and height match is returned before any ratio logic; the loop bound
			// length-1 skips a trailing value without a partner.
			int newWidth = allResolutions[i];
			int newHeight = allResolutions[i+1];
			if( preferedWidth == newWidth && preferedHeight==newHeight ) {
				//if so, this is the next best resolution, just return it
				resultList = new int[] {allResolutions[i], allResolutions[i+1]};
				return resultList;
			}
		}
		
		// if we get here, we have no exact match so,
		List<Integer> resolutionsList = FilterSmallerThan(preferedWidth, allResolutions);
		// Ratios are compared with float ==, so only ratios that round to the same float match.
		// Without a match, the nearest ratio is found and only sizes with exactly that ratio are
		// kept; for an 800x600 request where only 640x360 is left, 1.78 is nearest to 1.33, so
		// 640x360 is returned.
		if(!CheckForAspectRatioInResolutions(aspectRatio, resolutionsList)){
			float nearestAspectRatio = GetNearestAspectRatioInResolutions(aspectRatio,resolutionsList);
			resolutionsList = GetResolutionsForAspectRatio(nearestAspectRatio,resolutionsList);
		} else {
			resolutionsList = GetResolutionsForAspectRatio(aspectRatio,resolutionsList);
		}

		// Fewer than two entries means nothing passed the filters, and resultList stays null.
		if( resolutionsList.size() >= 2 ) {
			resultList = GetBiggestResolution(resolutionsList);
			if( resultList.length == 2 )
				return resultList;
		}
		return resultList;
	}
	// returns the list with all resolutions having a width no bigger than maxW
	private static List<Integer> FilterSmallerThan( int maxW, int[] allResolutions )
	{
	 List<Integer> resultResolutions = new ArrayList<Integer>();
		//loop through the passed in resolutions
		for (int i = 0; i < allResolutions.length-1; i+=2) {
			//add it to the new list of resolutions if
			//the width is not bigger than the passed in param
			if( allResolutions[i]<=maxW ) {
				// Width and height are added together, so the list stays in width, height pairs,
				// which every helper below relies on.
				resultResolutions.add(allResolutions[i]);
				resultResolutions.add(allResolutions[i+1]);
			}
		}
		return resultResolutions;
	}
	// checks the resolution set to see if at least one has
	// the passed in aspect ratio
	private static boolean CheckForAspectRatioInResolutions( float aspectRatio, List<Integer> allResolutions )
	{
		//loop through all resolutions
		for (int i = 0; i < allResolutions.size()-1; i+=2) {
			//and see it the current one matches the passed in aspect ration
			int wPixels = allResolutions.get(i);
			int hPixels = allResolutions.get(i+1);
			// This is float division, so a zero height gives an infinite or NaN ratio instead of
			// an exception.
			float newAspectRatio = (float)wPixels/(float)hPixels;
			if( newAspectRatio==aspectRatio ) {
				return true;
			}
		}
		//there was not exact match in the supplied list
		return false;
	}
	// filters resolutions based on aspect ration
	private static List<Integer> GetResolutionsForAspectRatio( float aspectRatio, List<Integer>allResolutions )
	{
		List<Integer> resultList = new ArrayList<Integer>();
		//loop through all resolutions looking for matches
		for (int i = 0; i < allResolutions.size()-1; i+=2) {
			int wPixels = allResolutions.get(i);
			int hPixels = allResolutions.get(i+1);
			float newAspectRatio = (float)wPixels/(float)hPixels;
			if( newAspectRatio==aspectRatio ) {
				//add to list if matched
				resultList.add(wPixels);
				resultList.add(hPixels);
			}
		}
		return resultList;
	}
	// used when the passed in aspect ration could not be found, so closest
	// aspect ratio is determined
	private static float GetNearestAspectRatioInResolutions( float aspectRatio, List<Integer> allResolutions )
	{	
		// Starts from the first pair's ratio, or 0 for an empty list; the strict < below keeps the
		// earlier ratio when two are equally near.
		float nearestAspectRatio=0;
		if( allResolutions.size() >= 2  ) {
			nearestAspectRatio = (float)allResolutions.get(0) / (float)allResolutions.get(1);
		}
		for (int i = 0; i < allResolutions.size()-1; i+=2) {
			int wPixels = allResolutions.get(i);
			int hPixels = allResolutions.get(i+1);
			float newAspectRatio = (float)wPixels/(float)hPixels;
			float bestIterationAspectDiff = Math.abs(aspectRatio-nearestAspectRatio);
			float thisIterationAspectDiff = Math.abs(aspectRatio-newAspectRatio);
			if( thisIterationAspectDiff < bestIterationAspectDiff ) {
				nearestAspectRatio=newAspectRatio;
			}
		}
		return nearestAspectRatio;
	}
	// loops through all the capture sizes and returns the
	// optimal resolution (the one with the biggest width)
	private static int[] GetBiggestResolution( List<Integer> allResolutions )
	{
		  // Compares widths only and keeps the first pair on ties, so 1280x720 listed before
		  // 1280x960 wins; a list of fewer than two entries gives null.
		  int[] bigestResolution = null;
		  int bigestW=0;
		  int matchIndex=-1;
		  // initial size:
		  if( allResolutions.size() >= 2 ) {
			  bigestW= allResolutions.get(0);
			  matchIndex = 0 ;
		  }

		  for (int i = 0; i < allResolutions.size()-1; i+=2) {
			  int wPixels=allResolutions.get(i);
			  if( wPixels > bigestW ) {
				  bigestW=wPixels;
				  matchIndex=i;
			  }
		  }
		  if( matchIndex != -1 ) {
			  bigestResolution = new int[] { allResolutions.get(matchIndex), allResolutions.get(matchIndex+1) };
		  }
		  return bigestResolution;
	}

	
	/**
	 * Hands the last JPEG over exactly once, so a second call returns null.
	 */
	public static byte[] UnityCamera_PopCapturedPicture() {
		byte[] tmp = _capturedPicture;
		_capturedPicture=null;
		if( verbose ) Log.d("Unity", "BrasaLix: UnityCamera_PopCapturedPicture, returning : " + (tmp == null ? 0 : tmp.length) + " bytes");
		return tmp;
	}

    /**
     * Set by UnityCamera_TakePicture to the size requested from the camera, before the picture
     * arrives; 0 until the first capture.
     */
    static int lastCaptureWidth;
    static int lastCaptureHeight;

	static int UnityCamera_GetLastCapturedWidth() {
		return lastCaptureWidth;
	}

	static int UnityCamera_GetLastCapturedHeight() {
		return lastCaptureHeight;
	}
	
	/**
	 * Clears any unpopped JPEG before restarting the preview, so a picture taken before this call
	 * can no longer be popped.
	 */
	public static void UnityCamera_StartPreview() {
	    _capturedPicture = null;
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		ret.camera.startPreview();
	}

	/**
	 * Posts UnityCaptureEnableAutofocusImpl to the UI thread for mode 0, 1 or 2; any other value
	 * does nothing beyond the log below.
	 */
	static public void UnityCaptureEnableAutofocus(int preferFocusMode) {
		// run all this on UIThread
		if( verbose) Log.d("Unity", "BrasaLix: enableAutofocus; preferFocusMode = " + preferFocusMode);
		if( preferFocusMode == 0 ) {
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
					if (verbose) Log.d("Unity", "BrasaLix: run(OnUiThread)");
					ResolveObjectsResult ret = UnityCaptureResolveObjects();
					UnityCaptureEnableAutofocusImpl(ret.camera, 0);
				}
			}));
		} else if( preferFocusMode == 1 ) {
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
					if (verbose) Log.d("Unity", "BrasaLix: run(OnUiThread)");
					ResolveObjectsResult ret = UnityCaptureResolveObjects();
					UnityCaptureEnableAutofocusImpl(ret.camera, 1);
				}
			}));
		} else if( preferFocusMode == 2 ) {
			UnityCaptureResolveObjects().playerActivity.runOnUiThread(new Thread(new Runnable() {
			    public void run() {
					if (verbose) Log.d("Unity", "BrasaLix: run(OnUiThread)");
					ResolveObjectsResult ret = UnityCaptureResolveObjects();
					UnityCaptureEnableAutofocusImpl(ret.camera, 2);
				}
			}));
		}
	}	
	
	/**
	 * Picks the first supported focus mode in an order set by preferFocusMode: 0 tries auto,
	 * continuous picture, continuous video; 1 tries continuous picture, auto, continuous video; 2
	 * tries continuous video, continuous picture, auto. It then turns on video stabilization where
	 * supported, logs effects and flash modes, applies everything with one setParameters call, and
	 * only when auto was chosen starts an autofocus whose callback sets autofocusCallbackWasGiven.
	 * Any other preferFocusMode leaves focus as it was but still applies stabilization.
	 */
	static public void UnityCaptureEnableAutofocusImpl(Camera cam, int preferFocusMode) {
		// try the preferred focus mode first, then fall back to the other
		// supported ones
		Camera.Parameters params = cam.getParameters();
		boolean autofocusEnabled = false;
		boolean needToStartAutofocus = false;
		// Cleared first, so UnityCaptureAuto00 waits for the autofocus started below and not one
		// from an earlier call.
		autofocusCallbackWasGiven=false;
		
		if( preferFocusMode == 0 ) {
			if( verbose) Log.d("Unity", "BrasaLix: Prefer autofocus : FOCUS_MODE_AUTO");
			// check that AUTO is enabled:
			if( autofocusEnabled == false ) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		        	autofocusEnabled = true;
		        	// Only auto focus needs an explicit autoFocus call; the continuous modes keep
		        	// focusing by themselves.
		        	needToStartAutofocus = true;
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO turned on" );
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not available" );
			    }
			}
			// if AUTO isn't available. then try with picture mode
			if( autofocusEnabled == false ) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE turned on" );
			        autofocusEnabled = true;
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE not available" );
				}
			}
			// if CONTINUIOS isn't available. then try with video mode
			if (autofocusEnabled == false) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO turned on" );
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO not available" );
				}
			}
		} else if( preferFocusMode == 1 ) {
			// try with Continuous picture
			if( verbose) Log.d("Unity", "BrasaLix: Prefer autofocus : FOCUS_MODE_CONTINUOUS_PICTURE");
			if( autofocusEnabled == false ) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE turned on" );
			        autofocusEnabled = true;
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE not available" );
				}
			}
			// if CONTINUIOS isn't available. then try with AUTO
			if( autofocusEnabled == false ) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		        	autofocusEnabled = true;
		        	needToStartAutofocus = true;
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO turned on" );
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not available" );
			    }
			}
			// if AUTO isn't available. then try with video mode
			if (autofocusEnabled == false) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO turned on" );
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO not available" );
				}
			}
		} else if( preferFocusMode == 2 ) {
			// try with continuous video 
			if( verbose) Log.d("Unity", "BrasaLix: Prefer autofocus : FOCUS_MODE_CONTINUOUS_VIDEO");
			if (autofocusEnabled == false) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			        autofocusEnabled = true;
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO turned on" );
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_VIDEO not available" );
				}
			}
			// try with Continuous picture
			if (autofocusEnabled == false) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE turned on" );
			        autofocusEnabled = true;
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_CONTINUOUS_PICTURE not available" );
				}
			}
			// if CONTINUOUS isn't available. then try with Auto
			if (autofocusEnabled == false) {
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		        	needToStartAutofocus = true;
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO turned on" );
			    } else {
					if( verbose) Log.d("Unity", "BrasaLix: FOCUS_MODE_AUTO not available" );
			    }
			}
		}
	    // use video stabilization by default if supported
	    if( params.isVideoStabilizationSupported() ) {
	    	params.setVideoStabilization(true);
			if( verbose) Log.d("Unity", "BrasaLix: VideoStabilization turned on." );
		} else {
			if( verbose) Log.d("Unity", "BrasaLix: VideoStabilization not supported." );
		}
	    List<String> effects = params.getSupportedColorEffects();
	    if (effects != null && effects.size() > 0) {
    	    for (String supportedEffect : effects) {
    	    	if( verbose) Log.d("Unity", "BrasaLix: Supported effect :" + supportedEffect);
    	    }
	    } else {
	    	if( verbose) Log.d("Unity", "BrasaLix: No supported effects");
	    }
		// list supported flash modes
	    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().size() > 0) {
	    	if( verbose ) {
	    		for (String supportedFlashMode : params.getSupportedFlashModes()) {
	    			Log.d("Unity", "BrasaLix: Supported flashmode :" + supportedFlashMode);
	    		}
	    	}
	    } else {
	    	if( verbose) Log.d("Unity", "BrasaLix: No supported flash modes");
	    }

		// apply the camera parameters:
		if (verbose) Log.d("Unity", "BrasaLix: Applying Camera parameters" );
		// Applied before autoFocus, so the focus mode chosen above is in effect when focusing
		// starts.
		cam.setParameters(params);
		if (needToStartAutofocus) {
			cam.autoFocus(new Camera.AutoFocusCallback() {
			    public void onAutoFocus(boolean success, Camera c) {
					autofocusCallbackWasGiven=true;
					if (verbose) Log.d("Unity", "BrasaLix: AutoFocus Callback ok="+success);
				}
			});
		}
	}
	
	/**
	 * Finds the device's ISO key by searching the flattened parameters text, checks the value
	 * against the supported list, then sets it. The tests run in this order because "iso-values"
	 * also appears inside "nv-picture-iso-values", so the longer key has to be tried first;
	 * "iso-values" and "iso-mode-values" both lead to the key "iso".
	 */
	public static void UnityCamera_SetISO(String newValue) {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters params = ret.camera.getParameters();
	    String flat = params.flatten();
	    String iso_keyword = null;
	    if (flat.contains("nv-picture-iso-values")) {
	        iso_keyword = "nv-picture-iso";
	    } else if (flat.contains("iso-values")) {
	        iso_keyword = "iso";
	    } else if (flat.contains("iso-mode-values")) {
	        iso_keyword = "iso";
	    } else if (flat.contains("iso-speed-values")) {
	        iso_keyword = "iso-speed";
	    }
	    if (iso_keyword != null) {
	    	String strSupportedIsoValues = UnityCamera_GetSupportedISOValues();
	    	// Support is a substring test on each comma-separated entry, so "100" passes when any
	    	// entry contains it, such as "ISO100" or "1000"; a value that fails returns without
	    	// touching the camera, logged only when verbose.
	    	ArrayList<String> supportedIsoValues = new ArrayList<>(Arrays.asList(strSupportedIsoValues.split(",")));
	    	boolean contains = false;
	    	for(String isoValue : supportedIsoValues) {
	    	    if(isoValue.contains(newValue)) {
	    	        contains = true;
	    	        break;
	    	    }
	    	}
	    	if(!contains) {
				if (verbose) Log.d("Unity", "BrasaLix: failed to set ISO, the value " + newValue + " is not supported. ( "+strSupportedIsoValues+" )" );
	    		return;
	    	}
	        params.set(iso_keyword, newValue); 
			ret.camera.setParameters(params);
	    } else {
	        if (verbose)
	        	Log.d("Unity", "BrasaLix: It looks like there was no support for iso on the device.");
	    }
	}

	/**
	 * Returns the current value under the detected ISO key, or "" when no ISO key is found in the
	 * flattened parameters.
	 */
	public static String UnityCamera_GetISO() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters params = ret.camera.getParameters();
	    String flat = params.flatten();
	    String iso_keyword = null;
	    if (flat.contains("nv-picture-iso-values")) {
	        iso_keyword = "nv-picture-iso";
	    } else if (flat.contains("iso-values")) {
	        iso_keyword = "iso";
	    } else if (flat.contains("iso-mode-values")) {
	        iso_keyword = "iso";
	    } else if (flat.contains("iso-speed-values")) {
	        iso_keyword = "iso-speed";
	    }
	    String ret_iso = iso_keyword == null ? "" : params.get(iso_keyword);
	    return ret_iso;
	}
	
	/**
	 * Returns the raw comma-separated value list for the detected key, the text that
	 * UnityCamera_SetISO splits on commas, or "" when no ISO key is found.
	 */
	public static String UnityCamera_GetSupportedISOValues() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		Camera.Parameters params = ret.camera.getParameters();
	    String flat = params.flatten();
	    String iso_keyword = null;
	    String values_keyword = null;
	    if (flat.contains("nv-picture-iso-values")) {
	    	values_keyword = "nv-picture-iso-values";
	        iso_keyword = "nv-picture-iso";
	    } else if (flat.contains("iso-values")) {
	    	values_keyword = "iso-values";
	        iso_keyword = "iso";
	    } else if (flat.contains("iso-mode-values")) {
	    	values_keyword = "iso-mode-values";
	        iso_keyword = "iso";
	    } else if (flat.contains("iso-speed-values")) {
	    	values_keyword = "iso-speed-values";
	        iso_keyword = "iso-speed";
	    }
	    String ret_iso = "";
	    if( values_keyword != null && iso_keyword != null ) {
	    	ret_iso = params.get(values_keyword);
	    } else {
	    	if (verbose) Log.d("Unity", "BrasaLix: It looks like there was no support for iso on the device.");
	    }
	    return ret_iso;
	}

	/**
	 * Applies the lock only where the camera supports it; otherwise logs and leaves the camera
	 * unchanged.
	 */
	public static void UnityCamera_SetAutoExposureLock(boolean value) {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
	    if (params.isAutoExposureLockSupported()) {
		    params.setAutoExposureLock(value);
		    ret.camera.setParameters(params);
	    } else {
	    	Log.d("Unity", "BrasaLix: exposure lock cannot be set becaurse its not supported on the open camera.");
	    }
	}
	
	public static boolean UnityCamera_IsAutoExposureLockSupported() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
	    return params.isAutoExposureLockSupported();
	}

	public static int UnityCamera_GetMinExposureCompensation() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
	    int value = params.getMinExposureCompensation();
	    return value;
	}

	public static int UnityCamera_GetMaxExposureCompensation() {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
	    int value = params.getMaxExposureCompensation();
	    return value;
	}

	/**
	 * Clamps the value into the camera's range before applying it and logs when it does; with a
	 * range of -12 to 12, 20 becomes 12 and -30 becomes -12. The value is a count of the camera's
	 * compensation steps, not EV.
	 */
	public static void UnityCamera_SetExposureCompensation(int value) {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
   		int minVal = params.getMinExposureCompensation();
   		int maxVal = params.getMaxExposureCompensation();
   		if( value < minVal ) {
   			value = minVal;
   			Log.d("Unity", "BrasaLix:Warning cannot set exposure compensation to something less than "+minVal );
   		}
   		if( value > maxVal ) {
   			value = maxVal;
   			Log.d("Unity", "BrasaLix:Warning cannot set exposure compensation to something more than "+maxVal );
   		}
	    params.setExposureCompensation(value);
	    ret.camera.setParameters(params);
	}
	
	/**
	 * Asks Camera.getCameraInfo about the resolved camera id; any exception is logged and gives
	 * false.
	 */
	public static boolean UnityCamera_CanEnableAndDisableShutterSound() {
		boolean supported = false;
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		try {
		    CameraInfo info = new CameraInfo();
		    Camera.getCameraInfo(ret.cameraId, info);
		    if (info.canDisableShutterSound) {
		    	supported = true;
		    }
		} catch( Exception e  ) {
		    Log.d("Unity", "BrasaLix: Exception getting CameraInfo");
		}
		return supported;
	}
	
	/**
	 * Changes shutter sound only when CameraInfo says it can be disabled, and logs otherwise;
	 * exceptions from the info lookup or from enableShutterSound are caught and logged.
	 */
	public static void UnityCamera_EnableShutterSound(boolean value) {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		try {
		    CameraInfo info = new CameraInfo();
		    Camera.getCameraInfo(ret.cameraId, info);
		    if (info.canDisableShutterSound) {
		    	ret.camera.enableShutterSound(value);
		    } else {
		    	Log.d("Unity", "BrasaLix: Cannot enable/disable shutter sound on this camera");
		    }
		} catch( Exception e  ) {
			Log.d("Unity", "BrasaLix: Exception enabling/disabling shutter sound");
		}
	}
	
	public static void UnityCamera_GetCameraInfo(boolean value) {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(ret.cameraId, info);
	}
	
	/**
	 * Sets the preview size to the largest supported preview size whose pixel count does not
	 * exceed the screen's, or to the first listed size when none fits. Example: for a 1920x1080
	 * screen (2,073,600 pixels) and sizes 3840x2160, 1920x1080, 1280x720, the result is 1920x1080.
	 */
	public static void UnityCamera_SetBestPictureSize(int scr_width, int scr_height) {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
        List < Size > sizeList = params.getSupportedPreviewSizes();
        Size size = sizeList.get(0);
        // keep the largest size that fits the screen, else the first one listed
        boolean fits = false;
        for(int i = 0; i < sizeList.size(); i++) {
            Size test = sizeList.get(i);
			if (verbose) Log.d("Unity", "BrasaLix: Supported Size : "+test.width+", "+test.height );
            if( test.width * test.height <= scr_width * scr_height ) {
                // fits stays false until the first fitting size, so that size replaces the default
                // first entry even if it is smaller.
                if( !fits || test.width * test.height > size.width * size.height ) {
                    size = test;
                    fits = true;
                }
            }
        }
        params.setPreviewSize(size.width, size.height);
        ret.camera.setParameters(params);
	}

	/**
	 * Clamps qualityLevel to 0..4 and picks index (nsizes / 4) * level in the supported picture
	 * size list, applying it to the preview size, the picture size or both. Example: 10 sizes give
	 * steps of 2, so levels 0 to 4 pick 0, 2, 4, 6, 8; with 8 sizes level 4 gives 8, clamped to 7;
	 * with fewer than 4 sizes every level picks 0. Which size an index means depends on the order
	 * the camera lists them.
	 */
	public static void UnityCamera_SetPictureQuality(int qualityLevel, boolean setPreview, boolean setPicture) {
		ResolveObjectsResult ret = UnityCaptureResolveObjects();
	    Camera.Parameters params = ret.camera.getParameters();
	    if (qualityLevel <= 0)
	    	qualityLevel = 0;
	    if (qualityLevel >= 4)
	    	qualityLevel = 4;
	    int nsizes = params.getSupportedPictureSizes().size();
	    int index = nsizes / 4;
	    index = index * qualityLevel;
	    if( index >= nsizes ) {
	    	Log.d("Unity", "BrasaLix: Error unsupported index: " + index + " of supporte picture size");
	        index = nsizes - 1;
	    }
	    List < Size > list = params.getSupportedPictureSizes();
	    Size sz = list.get(index);
	    if( null == sz ) {
	    	Log.d("Unity", "CaptureCameraKit: Error unsupported size set");
	    } else {
	    	if( setPreview ) {
				if (verbose) Log.d("Unity", "BrasaLix: Setting preview size = " + sz.width + ", " + sz.height);
	            params.setPreviewSize (sz.width, sz.height);
	    	}
	    	if( setPicture) {
				if (verbose) Log.d("Unity", "BrasaLix: Setting picture size = " + sz.width + ", " + sz.height);
	            params.setPictureSize (sz.width, sz.height);
	    	}
    	    // With both flags false, setParameters is still called with unchanged parameters.
    	    ret.camera.setParameters( params);
	    }
	}
	
	/**
	 * Only logs, and only when verbose; the camera is not touched.
	 */
	public static void UnityCamera_LGFIX_Apply() {
	    if( verbose ) Log.d("Unity", "BrasaLix: This is not meant to be called, it's an experimental feature.");
	}


}
