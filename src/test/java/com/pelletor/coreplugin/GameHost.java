package com.pelletor.coreplugin;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests and the example share: the device's network, the main looper, and the messages
 * that the Unity stand-in logs for the game.
 */
final class GameHost
{
	static final int NO_NETWORK = -1;

	static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
		{
			messages.add(item.msg);
		}

		return messages;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setNetwork(int type)
	{
		ConnectivityManager con = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

		shadowOf(con).setActiveNetworkInfo(type == NO_NETWORK ? null
			: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
