/*
 * Wraps Play Billing for a Unity game and reports every outcome to a Unity object through
 * UnitySendMessage. Init runs once: it stores the key and target, parses the product id lists,
 * builds the client, and connects. When setup succeeds, it queries INAPP details for the managed
 * ids; that reply sends one "SendPrice" per listed product and then queries the purchases already
 * owned. Purchases from that query and from the purchase flow are checked with IabVerify against
 * publicKey. Valid managed purchases are sent as "SendResult" and then consumed. Failures send
 * "Error" with the numeric billing response code, or "4" for a bad signature. productDetailsList
 * is shared static state: detail queries fill it and launchPurchaseFlow reads it.
 */
package com.pelletor.coreplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAB
{
	static String unityObjectName = "GoogleIAB";
	/**
	 * Base64 RSA key handed to IabVerify for each purchase.
	 */
	static String publicKey;
	static String configValue;

	private static Activity activity;

	static BillingClient billingClient;

	/**
	 * Last successful detail query result; null until one succeeds, and launchPurchaseFlow does
	 * nothing while it is null.
	 */
	static List<ProductDetails> productDetailsList;

	public static final int REQUEST_CODE = 1001;

	/**
	 * Becomes true as soon as the client is built, before the connection finishes; the activities
	 * use it to decide whether to forward results.
	 */
	public static boolean isInit = false;

	/**
	 * Filled by loadProductIds; only the managed list is used for detail queries and purchases.
	 */
	static LinkedList<String> managedProductIds;
	static LinkedList<String> subscriptionProductIds;

	public static void Init(String key, String objName, String config, String productIds)
	{
		// Once the client exists, later calls keep the first key, object name and product lists.
		if (billingClient != null)
		{
			return;
		}

		publicKey = key;
		unityObjectName = objName;
		configValue = config;

		// Used to build the client and, later, as the activity for the UI-thread billing flow.
		activity = getCurrentActivity();

		billingClient = BillingClient.newBuilder(activity)
			.setListener(purchasesUpdatedListener)
			.enablePendingPurchases()
			.build();

		isInit = true;

		try
		{
			// productIds is a JSON object such as
			// {"managedProducts":["gem_100"],"subscription":[]}.
			loadProductIds(new JSONObject(productIds));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		InitBilling();
	}

	public static void InitBilling()
	{
		if (billingClient == null)
			return;

		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				Log.d("AndroidBilling", "BillingClient 초기화 완료");

				// A failed setup sends the code and skips both the detail query and
				// "SendInitResult".
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					UnityPlayer.UnitySendMessage(unityObjectName, "Error", billingResult.getResponseCode() + "");

					return;
				}

				//상품 정보 조회
				List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>();

				//일반구매 목록
				for (String productId : managedProductIds)
				{
					queryProductList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
				}

				QueryProductDetailsParams queryProductParams = QueryProductDetailsParams.newBuilder().setProductList(queryProductList).build();

				// The query is asynchronous, so "SendInitResult" reaches Unity before any
				// "SendPrice".
				billingClient.queryProductDetailsAsync(queryProductParams, productDetailsListener);

				UnityPlayer.UnitySendMessage(unityObjectName, "SendInitResult", "true");
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				Log.d("AndroidBilling", "구글 결제 서버와 접속 끊어짐");
			}
		});
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * If connected, buys from the cached details; otherwise it reconnects, queries the managed
	 * details again, caches them, and then launches the flow for productId.
	 */
	public static void PurchaseInappItem(String productId)
	{
		if (billingClient.isReady())
		{
			launchPurchaseFlow(productId);
		}
		else
		{
			billingClient.startConnection(new BillingClientStateListener()
			{
				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					Log.d("AndroidBilling", "BillingClient 연결 완료");

					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
					{
						UnityPlayer.UnitySendMessage(unityObjectName, "Error", billingResult.getResponseCode() + "");

						return;
					}

					List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>();

					for (String productId : managedProductIds)
					{
						queryProductList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
					}

					QueryProductDetailsParams queryProductParams = QueryProductDetailsParams.newBuilder().setProductList(queryProductList).build();

					// The lambda carries the requested productId into handleProductDetails.
					billingClient.queryProductDetailsAsync(queryProductParams, (result, list) -> handleProductDetails(productId, result, list));
				}

				@Override
				public void onBillingServiceDisconnected()
				{
					Log.d("AndroidBilling", "구글 결제 서버와 접속 끊어짐");
				}

				private static void handleProductDetails(String productId, BillingResult billingResult, List<ProductDetails> list)
				{
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
					{
						UnityPlayer.UnitySendMessage(unityObjectName, "Error", billingResult.getResponseCode() + "");

						return;
					}

					// An empty reply ends silently, without any message to Unity.
					if (list.isEmpty())
					{
						return;
					}

					productDetailsList = list;

					launchPurchaseFlow(productId);
				}
			});
		}
	}

	private static void launchPurchaseFlow(String productId)
	{
		// Returns without a message before a detail query has been cached.
		if (!isInit || productDetailsList == null)
			return;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ProductDetails productToBuy = null;

				// A linear search by id; an id missing from the cache ends without a message.
				for (ProductDetails productDetails : productDetailsList)
				{
					if (productDetails.getProductId().equals(productId))
					{
						productToBuy = productDetails;
						break;
					}
				}

				if (productToBuy == null)
				{
					return;
				}

				List<BillingFlowParams.ProductDetailsParams> detailsParams = new ArrayList<>();

				BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productToBuy).build();

				detailsParams.add(productParams);

				BillingFlowParams billingParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(detailsParams).build();

				// Only the launch status is logged; the purchase outcome arrives later in
				// purchasesUpdatedListener.
				BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);

				String result = billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ? "결제 Flow 진행 오류" : "결제 Flow 시작";

				Log.d("AndroidBilling", result);
			}
		});
	}

	static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
	{
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
		{
			// A null purchase list counts as a failure even when the code is OK.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
			{
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
				{
					UnityPlayer.UnitySendMessage(unityObjectName, "Error", "" + billingResult.getResponseCode());
				}
				else
				{
					UnityPlayer.UnitySendMessage(unityObjectName, "Error", "" + billingResult.getResponseCode());
				}
				return;
			}

			// The first purchase with a bad signature stops the batch, and purchases after it are
			// not handled, whereas purchasesResponseListener skips the bad one and continues.
			for (Purchase purchase : purchases)
			{
				boolean isValid = IabVerify.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());

				if (!isValid)
				{
					UnityPlayer.UnitySendMessage(unityObjectName, "Error", "4");
					return;
				}

				handlePurchase(purchase);
			}
		}
	};

	static PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
	{
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
		{
			// Answers the owned-purchase query made at startup; purchases that are pending or in
			// another state are left alone.
			for (Purchase purchase : purchases)
			{
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
				{
					continue;
				}

				boolean isValid = IabVerify.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());

				if (!isValid)
				{
					UnityPlayer.UnitySendMessage(unityObjectName, "Error", "4");
					continue;
				}

				handlePurchase(purchase);
			}

			Log.d("AndroidBilling", "인벤토리 상품 처리 종료");
		}
	};

	static ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener()
	{
		@Override
		public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list)
		{
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
			{
				UnityPlayer.UnitySendMessage(unityObjectName, "Error", billingResult.getResponseCode() + "");

				return;
			}

			if (list == null)
			{
				Log.d("AndroidBilling", "상품 정보 없음");
				return;
			}

			Log.d("AndroidBilling", "인벤토리 상품 체크 성공");

			// Replaces the cache used by launchPurchaseFlow.
			productDetailsList = list;

			for (ProductDetails productDetails : list)
			{
				if (productDetails == null)
				{
					continue;
				}

				String productId = productDetails.getProductId();

				// Products found in neither list send no price.
				boolean isManaged = managedProductIds != null && managedProductIds.contains(productId);
				boolean isSubs = subscriptionProductIds != null && subscriptionProductIds.contains(productId);

				if (isManaged)
				{
					String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
					String currency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

					// The payload has the form "id:currency:price", e.g. "gem_100:USD:$0.99".
					UnityPlayer.UnitySendMessage(unityObjectName, "SendPrice", productId + ":" + currency + ":" + price);
				}
				else if (isSubs)
				{
					String productPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

					String productCurrency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

					UnityPlayer.UnitySendMessage(unityObjectName, "SendPrice", productId + ":" + productCurrency + ":" + productPrice);
				}
			}

			// Runs only after a successful detail reply, so owned managed purchases are reported
			// and consumed at startup.
			billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesResponseListener);
		}
	};

	static ConsumeResponseListener consumeListener = new ConsumeResponseListener()
	{
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
		{
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				// The payload is the consumed purchase token.
				UnityPlayer.UnitySendMessage(unityObjectName, "PurchaseCompletedManaged", purchaseToken);
			}
			else
			{
				UnityPlayer.UnitySendMessage(unityObjectName, "Error", billingResult.getResponseCode() + "");
			}
		}
	};

	/**
	 * A linear scan in which the managed list wins if an id appears in both; none is returned for
	 * unlisted ids or lists that are null.
	 */
	static ProductType getProductType(String productId)
	{
		if (managedProductIds != null)
		{
			for (String productIdManaged : managedProductIds)
			{
				if (productIdManaged.equals(productId))
				{
					return ProductType.managed;
				}
			}
		}

		if (subscriptionProductIds != null)
		{
			for (String productIdSubs : subscriptionProductIds)
			{
				if (productIdSubs.equals(productId))
				{
					return ProductType.subscription;
				}
			}
		}

		return ProductType.none;
	}

	static void handlePurchase(Purchase purchase)
	{
		// Only the first product id of a purchase decides its type.
		ProductType productType = getProductType(purchase.getProducts().get(0));

		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
		{
			// Only managed products are handled; subscription and none send nothing.
			switch (productType)
			{
				case managed:
					// Sent before consuming, so Unity gets the purchase JSON even if the consume
					// then reports "Error".
					UnityPlayer.UnitySendMessage(unityObjectName, "SendResult", purchase.getOriginalJson());

					ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

					billingClient.consumeAsync(consumeParams, consumeListener);
					break;
			}
		}
		else
		{
			purchase.getPurchaseState();
		}
	}

	/**
	 * Replaces both lists. A missing "managedProducts" key leaves both empty, and a missing
	 * "subscription" key keeps the managed ids already read. An element that getString rejects is
	 * skipped, and the rest are kept.
	 */
	static void loadProductIds(JSONObject obj)
	{
		managedProductIds = new LinkedList<>();
		subscriptionProductIds = new LinkedList<>();

		try
		{
			JSONArray jsonManagedProductList = obj.getJSONArray("managedProducts");

			for (int i = 0; i < jsonManagedProductList.length(); ++i)
			{
				try
				{
					managedProductIds.addLast(jsonManagedProductList.getString(i));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			JSONArray jsonSubscriptionProductList = obj.getJSONArray("subscription");

			for (int i = 0; i < jsonSubscriptionProductList.length(); ++i)
			{
				try
				{
					subscriptionProductIds.addLast(jsonSubscriptionProductList.getString(i));
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the static activity reference that the Unity player keeps.
	 */
	static Activity getCurrentActivity() { return UnityPlayer.currentActivity; }
}
