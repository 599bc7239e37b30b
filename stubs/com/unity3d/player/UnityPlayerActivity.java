// Stand-in for the Unity engine's UnityPlayerActivity: like the engine at the game's start, it
// makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UnityPlayer.currentActivity = this;
	}
}
