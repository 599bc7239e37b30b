/*
 * Keeps the Unity activity and target object name, reports the current network as "mobile", "wifi"
 * or "disconnected" to that object, and dims the window. Init must run first: until it stores an
 * activity, and again after Reset clears it, CheckConnection, SendConnectResult and SetBrightness
 * return without doing anything. ConnectionReceiver reports broadcast changes through the same
 * SendConnectResult, so both paths share the activity and object name held here.
 */
package com.pelletor.coreplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class Connection
{
	/**
	 * Set by Init from UnityPlayer.currentActivity and cleared by Reset when the hosting activity
	 * is destroyed.
	 */
	private static Activity activity;

	/**
	 * GameObject that receives UnitySendMessage calls; Init replaces this default.
	 */
	static String unityObjectName = "Connection";

	/**
	 * System brightness scaled to a fraction, e.g. a setting of 128 gives 128 / 255 ≈ 0.5;
	 * automatic mode counts as 1.0 and -1 means not read yet.
	 */
	static float screenBrightness = -1.0f;

	public static void Init(String objectName)
	{
		unityObjectName = objectName;

		activity = getCurrentActivity();
	}

	public static void Reset() { activity = null; }

	public static void CheckConnection()
	{
		if (activity == null)
			return;

		ConnectivityManager con = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = con.getActiveNetworkInfo();

		String connect;

		// No active network means disconnected; a network that is neither mobile nor wifi returns
		// without sending anything, so Unity keeps its last result.
		if (networkInfo != null)
		{
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				Log.d("ConnectionCheck", "Network connect success");

				connect = "mobile";
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				Log.d("ConnectionCheck", "Network connect success");

				connect = "wifi";
			}
			else
			{
				return;
			}
		}
		else
		{
			Log.d("ConnectionCheck", "Network connect fail");

			connect = "disconnected";
		}

		SendConnectResult(connect);
	}

	public static void SendConnectResult(String connect)
	{
		// Also skips the send while the activity is finishing.
		if (activity == null || activity.isFinishing())
			return;

		UnityPlayer.UnitySendMessage(unityObjectName, "ConnectionResult", connect);
	}

	public static void SetBrightness(final float brightness)
	{
		if (activity == null)
			return;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Reset may have run while the task waited.
				if (activity == null)
					return;

				WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();

				try
				{
					if (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
						screenBrightness = 1.0f;
					else
						screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
				}
				catch (Settings.SettingNotFoundException e)
				{
					e.printStackTrace();

					Log.d("ConnectionCheck", "SetBrightness Failed");

					return;
				}

				// Only dim the window; never raise it above the current system brightness
				if(screenBrightness > brightness)
				{
					// With system brightness 0.8, a request of 0.3 sets the window to 0.3, while a
					// request of 0.9 leaves the window unchanged.
					layoutParams.screenBrightness = brightness;

					activity.getWindow().setAttributes(layoutParams);
				}

				Log.d("ConnectionCheck", "SetBrightness");
			}
		});
	}

	static Activity getCurrentActivity() { return UnityPlayer.currentActivity; }
}
