package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the game's activity: it creates the player and makes itself the current activity.
 */
public class UnityPlayerActivity extends Activity
{
	public UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		UnityPlayer.currentActivity = this;
	}
}
