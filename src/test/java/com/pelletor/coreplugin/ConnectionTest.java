package com.pelletor.coreplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
	private Activity activity;

	@Before
	public void startGame()
	{
		activity = Robolectric.buildActivity(CorePluginActivity.class).setup().get();
		Connection.Init("Net");
	}

	@Test
	public void checkConnectionReportsTheNetworkType()
	{
		Connection.CheckConnection();
		GameHost.setNetwork(ConnectivityManager.TYPE_WIFI);
		Connection.CheckConnection();
		GameHost.setNetwork(GameHost.NO_NETWORK);
		Connection.CheckConnection();
		GameHost.setNetwork(ConnectivityManager.TYPE_ETHERNET);
		Connection.CheckConnection();

		assertEquals(List.of("Net.ConnectionResult: mobile", "Net.ConnectionResult: wifi", "Net.ConnectionResult: disconnected"), GameHost.unityMessages());
	}

	@Test
	public void setBrightnessOnlyDimsBelowTheSystemBrightness()
	{
		// No brightness setting: the window is left alone.
		Connection.SetBrightness(0.3f);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(), 0);

		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		Connection.SetBrightness(0.3f);
		Connection.SetBrightness(0.7f);
		assertEquals(0.3f, windowBrightness(), 0);

		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Connection.SetBrightness(0.9f);
		assertEquals(0.9f, windowBrightness(), 0);
	}

	private float windowBrightness()
	{
		GameHost.idle();

		return activity.getWindow().getAttributes().screenBrightness;
	}
}
