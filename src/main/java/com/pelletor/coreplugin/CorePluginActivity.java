/*
 * Unity player activity that registers a ConnectionReceiver for its lifetime and forwards activity
 * results to GoogleIAB once billing has been initialised. The receiver is registered in onCreate
 * and unregistered in onDestroy before Connection.Reset clears the shared activity.
 */
package com.pelletor.coreplugin;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class CorePluginActivity extends UnityPlayerActivity
{
	private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
	private BroadcastReceiver connectivityReceiver = null;

	private void registerConnectivityReceiver()
	{
		// The receiver field doubles as the registered flag, so a second call does not register
		// twice.
		if (connectivityReceiver != null)
			return;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(connectivityAction);

		this.connectivityReceiver = new ConnectionReceiver();
		this.registerReceiver(this.connectivityReceiver, intentFilter);
	}

	private void unregisterConnectivityReceiver()
	{
		if (this.connectivityReceiver != null)
		{
			this.unregisterReceiver(connectivityReceiver);
			// Cleared so a repeated unregister call does nothing.
			this.connectivityReceiver = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// isInit is set by GoogleIAB.Init; before that, results are not forwarded.
		if (GoogleIAB.isInit)
		{
			GoogleIAB.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		registerConnectivityReceiver();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		unregisterConnectivityReceiver();

		Connection.Reset();

		super.onDestroy();
	}
}
