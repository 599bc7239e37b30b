package com.pelletor.coreplugin;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part: sets the device up, starts CorePluginActivity, makes the calls that
 * the game's scripts make and prints what the game receives. Inputs are system properties:
 * network (wifi, mobile or none), screenBrightness (0-255 or auto), brightness, key, products, buy
 * and billing.catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
	@Test
	public void play() throws Exception
	{
		String network = System.getProperty("network", "mobile");
		GameHost.setNetwork(network.equals("wifi") ? ConnectivityManager.TYPE_WIFI
			: network.equals("none") ? GameHost.NO_NETWORK : ConnectivityManager.TYPE_MOBILE);

		Activity activity = Robolectric.buildActivity(CorePluginActivity.class).setup().get();

		String screenBrightness = System.getProperty("screenBrightness");

		if (screenBrightness != null)
		{
			boolean auto = screenBrightness.equals("auto");
			Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			if (!auto)
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Integer.parseInt(screenBrightness));
		}

		// By default the game sells the catalogue's products as managed and buys the first.
		Properties catalog = new Properties();

		try (Reader reader = new FileReader(System.getProperty("billing.catalog", "stubs/billing-catalog.properties")))
		{
			catalog.load(reader);
		}

		TreeSet<String> catalogIds = new TreeSet<>(catalog.stringPropertyNames());
		String products = new JSONObject().put("managedProducts", new JSONArray(catalogIds)).put("subscription", new JSONArray()).toString();

		Connection.Init("Connection");
		GameHost.idle();
		Connection.CheckConnection();
		GameHost.idle();
		Connection.SetBrightness(Float.parseFloat(System.getProperty("brightness", "0.5")));
		GameHost.idle();
		GoogleIAB.Init(System.getProperty("key", ""), "GoogleIAB", "", System.getProperty("products", products));
		GameHost.idle();
		GoogleIAB.PurchaseInappItem(System.getProperty("buy", catalogIds.isEmpty() ? "" : catalogIds.first()));
		GameHost.idle();

		for (String message : GameHost.unityMessages())
		{
			System.out.println(message);
		}

		System.out.println("window brightness: " + activity.getWindow().getAttributes().screenBrightness);
	}
}
