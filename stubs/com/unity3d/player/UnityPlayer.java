// Stand-in for the Unity engine's UnityPlayer, which is not to be had here: it holds the game's
// activity and logs each message that the game would receive, so that a run shows it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String objectName, String methodName, String message)
	{
		Log.i("UnityPlayer", objectName + "." + methodName + ": " + message);
	}
}
