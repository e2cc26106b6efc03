package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for Unity's player (the engine is the host and is not rebuilt). It keeps the members
 * that the plug-ins reach: the current activity, UnitySendMessage, which writes what the game
 * would receive to the log under the tag "Unity", and the list "y" of the cameras that the game's
 * WebCamTextures opened.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * One camera opened by a WebCamTexture. The plug-in reads a (the camera) and h (its id); d, i,
	 * j and k are only printed while WebCamTextureCameraExt.dbg is set.
	 */
	static class CameraContainer
	{
		Camera a;
		int h;
		int d, i, j, k;
	}

	private final ArrayList<CameraContainer> y = new ArrayList<CameraContainer>();

	public UnityPlayer(Context context)
	{
	}

	public static void UnitySendMessage(String object, String method, String text)
	{
		Log.i("Unity", "UnitySendMessage(" + object + ", " + method + ", " + text + ")");
	}

	/**
	 * Opens camera cameraId into the list, as a WebCamTexture that starts playing does.
	 */
	public void openCamera(int cameraId)
	{
		CameraContainer container = new CameraContainer();
		container.a = Camera.open(cameraId);
		container.h = cameraId;
		container.a.startPreview();
		y.add(container);
	}
}
