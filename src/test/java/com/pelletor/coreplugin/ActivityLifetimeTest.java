/*
 * Checks, for CorePluginActivity and GameActivity alike, that a connectivity broadcast sent while
 * the activity lives reaches Unity as one ConnectionResult message. It also checks that once the
 * activity is destroyed, Connection sends nothing more and no receiver for the connectivity action
 * stays registered.
 */
package com.pelletor.coreplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifetimeTest
{
	@Test
	public void connectivityChangesReachUnityWhileTheActivityLives()
	{
		for (Class<? extends Activity> activityClass : List.of(CorePluginActivity.class, GameActivity.class))
		{
			// The log is cleared on each pass, so the first class's message cannot spoil the
			// second pass's exact-list check.
			ShadowLog.clear();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
			Connection.Init("Connection");

			GameHost.setNetwork(ConnectivityManager.TYPE_WIFI);
			controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			GameHost.idle();

			assertEquals(List.of("Connection.ConnectionResult: wifi"), GameHost.unityMessages());

			controller.destroy();
			// A direct check after destroy must add no message, so the count stays at the single
			// result from the broadcast.
			Connection.CheckConnection();

			assertEquals(1, GameHost.unityMessages().size());
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		}
	}
}
