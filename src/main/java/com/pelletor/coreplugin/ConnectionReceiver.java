/*
 * Reacts to connectivity-change broadcasts by sorting the active network into "mobile", "wifi" or
 * "disconnected" exactly as Connection.CheckConnection does, then passes the label to
 * Connection.SendConnectResult, which drops it unless Connection holds a live activity.
 */
package com.pelletor.coreplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Any other action is ignored.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			ConnectivityManager con = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = con.getActiveNetworkInfo();

			String connect;

			if (networkInfo != null)
			{
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					Log.d("ConnectionReceiver", "Network connect success");

					connect = "mobile";
				}
				else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					Log.d("ConnectionReceiver", "Network connect success");

					connect = "wifi";
				}
				else
				{
					return;
				}
			}
			else
			{
				Log.d("ConnectionReceiver", "Network connect fail");

				connect = "disconnected";
			}

			Connection.SendConnectResult(connect);
		}
	}
}
