/*
 * Tests Connection against a CorePluginActivity started fresh before each test, with Unity
 * messages going to the object "Net". It covers the network type that CheckConnection reports and
 * how SetBrightness weighs a requested level against the system brightness setting. It also checks
 * that a brightness change posted from another thread is dropped when the activity closes before
 * the main looper runs it.
 */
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
	private ActivityController<CorePluginActivity> game;

	private Activity activity;

	@Before
	public void startGame()
	{
		game = Robolectric.buildActivity(CorePluginActivity.class).setup();
		activity = game.get();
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

		// The first check runs on Robolectric's default network and reports mobile. Ethernet adds
		// no message, so four checks give only three lines.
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
		// In manual mode, 128 of 255 is about 0.5. So 0.3 dims the window, while the later 0.7 is
		// brighter and leaves it at 0.3.
		assertEquals(0.3f, windowBrightness(), 0);

		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Connection.SetBrightness(0.9f);
		// In automatic mode the stored manual level sets no limit, so 0.9 is applied.
		assertEquals(0.9f, windowBrightness(), 0);
	}

	@Test
	public void setBrightnessQueuedFromUnityIsDroppedWhenTheGameCloses() throws InterruptedException
	{
		// Unity calls from its own thread, so the change waits for the UI thread.
		Thread unity = new Thread(() -> Connection.SetBrightness(0.3f));
		unity.start();
		unity.join();
		// Destroying runs before the main looper runs the posted change. windowBrightness then
		// idles and finds the window untouched.
		game.pause().stop().destroy();

		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(), 0);
	}

	private float windowBrightness()
	{
		// Runs pending main-looper tasks first, so brightness changes posted by SetBrightness are
		// applied before the value is read.
		GameHost.idle();

		return activity.getWindow().getAttributes().screenBrightness;
	}
}
