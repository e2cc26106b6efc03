/*
 * Sends one result per target to a Unity object as a JSON string holding "ok" and "msg", calling
 * the object's CallDelegateFromNative method. Reset retargets the instance, first firing any
 * pending callback as timed out, and Call refuses to send again once it has sent.
 */
package com.BrasaLix;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCallback {
	private static final String TAG = "MonetizeAssist";
	private String objid = "";
	private boolean called = true;
	private boolean oneshot = true;
	public PlayerCallback() { called = false; objid = null; oneshot = true; }
	public PlayerCallback(String _objid) { called = false; objid = _objid; oneshot = true; }
	/**
	 * Resets the callback target and marks it as not called.
	 * A previous callback that was never invoked is first invoked as timed out.
	 * @param _objid the Unity object that receives the next callback
	 */
	public void Reset(String _objid) {
		if( objid != null && !objid.isEmpty() && called == false ) {
			if(WebCamTextureCameraExt.verbose) Log.d(TAG, "We got an outstanding callback that hasnt been invoked - invoking it now");
			// This runs before objid is replaced, so the timeout reaches the old target.
			Call(false, "timed out");
		}
		called = false;
		objid = _objid;
		oneshot = true;
	}
	public void Call(boolean ok) { Call(ok,"",null); }
	public void Call(boolean ok, String msg) { Call(ok,msg,null); }
	/**
	 * Adds ok and msg into the given object itself, overwriting any keys of those names; null args
	 * start from an empty object.
	 */
	public void Call(boolean ok, String msg, JSONObject args) {
		if ( args == null ) args = new JSONObject();
		try {
			args.put("ok",ok);
			args.put("msg",msg);
		} catch (JSONException e) {
			Log.d(TAG,"exception : "+e.toString());
		}
		
		String arg = args.toString();
				
		if(WebCamTextureCameraExt.verbose) Log.d(TAG,"Invoking unity callback on object : "+objid+" with args : "+arg);
		
		// Both constructors and Reset set oneshot to true, so after one send every later Call is
		// dropped until Reset.
		if ( called && oneshot == true ) { 
			String stacktrace = Log.getStackTraceString(new Exception()).replace ( "java.lang.Exception","" );
			if(WebCamTextureCameraExt.verbose) Log.d(TAG,"Ignored...Cannot invoke callback more than once.\n" + stacktrace);
			return;
		}
		
		UnityPlayer.UnitySendMessage(objid, "CallDelegateFromNative",arg);
		
		called = true;
	}

}
