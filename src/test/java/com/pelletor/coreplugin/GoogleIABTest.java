/*
 * Drives GoogleIAB through the billing stub on Robolectric's main looper. It covers init messages,
 * unpaid and wrongly signed purchases, purchases started before the client is ready, and how the
 * product lists decide each product's type. Before each test it starts a CorePluginActivity,
 * resets GoogleIAB's static state and the stub's payment key, and consumes what earlier tests left
 * owned, because the stub's store is static. Keys are made once per class: gameKeys signs paid
 * purchases, and otherKeys supplies a public key that cannot verify them.
 */
package com.pelletor.coreplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleIABTest
{
	// gem_missing is not in the stand-in's catalogue.
	private static final String PRODUCTS = "{\"managedProducts\":[\"gem_100\",\"gem_500\",\"gem_missing\"],\"subscription\":[]}";

	private static KeyPair gameKeys;
	private static KeyPair otherKeys;

	@BeforeClass
	public static void makeKeys() throws Exception
	{
		gameKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	@Before
	public void startGame()
	{
		Activity activity = Robolectric.buildActivity(CorePluginActivity.class).setup().get();
		restartGoogleIAB();
		// Until a test sets a key again, purchases end unpaid.
		BillingClient.setPaymentKey(null);

		// The store keeps purchases across clients: consume what an earlier test left owned.
		BillingClient store = BillingClient.newBuilder(activity).build();
		store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, owned) ->
		{
			for (Purchase purchase : owned)
			{
				store.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (consumed, token) -> {});
			}
		});
		// Idling runs the query answer and then the consume answers it posts, so the store is
		// empty when the test starts.
		GameHost.idle();
	}

	private static void restartGoogleIAB()
	{
		// Clears GoogleIAB's static fields so the next Init starts as on a first launch. Clearing
		// the log also drops earlier Unity messages.
		GoogleIAB.billingClient = null;
		GoogleIAB.productDetailsList = null;
		GoogleIAB.isInit = false;
		ShadowLog.clear();
	}

	private static void init(KeyPair keys)
	{
		// The public key goes in as Base64 of its X.509 encoding, the same form IabVerifyTest
		// hands to IabVerify.
		GoogleIAB.Init(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "IAB", "", PRODUCTS);
	}

	@Test
	public void initSendsPricesAndDeliversPurchasesOwnedFromBefore() throws Exception
	{
		// A paid purchase checked against another key fails and stays owned, unconsumed.
		BillingClient.setPaymentKey(gameKeys.getPrivate());
		// The store signs with gameKeys' private half, but GoogleIAB checks against otherKeys. The
		// last message is therefore Error: 4, and the purchase stays owned.
		init(otherKeys);
		GameHost.idle();
		GoogleIAB.PurchaseInappItem("gem_500");
		GameHost.idle();
		List<String> firstRun = GameHost.unityMessages();
		assertEquals("IAB.Error: 4", firstRun.get(firstRun.size() - 1));

		// On a second launch with the right key, Init sends its result, then prices for only the
		// two catalogue products, since gem_missing gets none. The leftover gem_500 is then
		// delivered and consumed, giving five messages in all.
		restartGoogleIAB();
		init(gameKeys);
		GameHost.idle();

		List<String> messages = GameHost.unityMessages();
		assertEquals(List.of("IAB.SendInitResult: true", "IAB.SendPrice: gem_100:USD:$0.99", "IAB.SendPrice: gem_500:USD:$4.99"), messages.subList(0, 3));
		// Strips the prefix to parse the purchase JSON, whose token must match the one in the
		// consume message.
		JSONObject purchase = new JSONObject(messages.get(3).substring("IAB.SendResult: ".length()));
		assertEquals("gem_500", purchase.getString("productId"));
		assertEquals(List.of("IAB.PurchaseCompletedManaged: " + purchase.getString("purchaseToken")), messages.subList(4, 5));
		assertEquals(5, messages.size());
	}

	@Test
	public void unpaidPurchaseGivesUserCanceled()
	{
		init(gameKeys);
		GameHost.idle();
		GoogleIAB.PurchaseInappItem("gem_100");
		GameHost.idle();

		List<String> messages = GameHost.unityMessages();
		// With no payment key the stub answers USER_CANCELED, code 1, which reaches Unity as
		// Error: 1.
		assertEquals("IAB.Error: 1", messages.get(messages.size() - 1));
	}

	@Test
	public void purchaseBeforeTheClientIsReadyReconnectsAndIsConsumed() throws Exception
	{
		BillingClient.setPaymentKey(gameKeys.getPrivate());
		init(gameKeys);
		// There is no idle between Init and the purchase, so the client is not yet ready. The
		// purchase must still end with SendResult and then PurchaseCompletedManaged as the last
		// two messages.
		GoogleIAB.PurchaseInappItem("gem_100");
		GameHost.idle();

		List<String> messages = GameHost.unityMessages();
		String sendResult = messages.get(messages.size() - 2);
		assertTrue(sendResult, sendResult.startsWith("IAB.SendResult: "));
		JSONObject purchase = new JSONObject(sendResult.substring("IAB.SendResult: ".length()));
		assertEquals("gem_100", purchase.getString("productId"));
		assertEquals("IAB.PurchaseCompletedManaged: " + purchase.getString("purchaseToken"), messages.get(messages.size() - 1));
	}

	@Test
	public void productListsDecideTheProductType() throws Exception
	{
		// pass is in both lists and comes out managed, vip is only a subscription, and gold is in
		// neither list, so it gives none.
		GoogleIAB.loadProductIds(new JSONObject("{\"managedProducts\":[\"gem_100\",\"pass\"],\"subscription\":[\"pass\",\"vip\"]}"));
		assertEquals(ProductType.managed, GoogleIAB.getProductType("pass"));
		assertEquals(ProductType.subscription, GoogleIAB.getProductType("vip"));
		assertEquals(ProductType.none, GoogleIAB.getProductType("gold"));

		// Without "subscription" the managed list is kept.
		GoogleIAB.loadProductIds(new JSONObject("{\"managedProducts\":[\"gem_100\"]}"));
		assertEquals(ProductType.managed, GoogleIAB.getProductType("gem_100"));
	}
}
