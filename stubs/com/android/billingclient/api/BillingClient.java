// Stand-in for Google Play Billing's client, which can't reach the Play Store's billing service
// here. It plays the store from a catalogue file (system property billing.catalog, by default
// stubs/billing-catalog.properties, a line "productId=CURRENCY price" each) and keeps the owned
// purchases across clients. Purchases end unpaid (USER_CANCELED) until a test's own call to
// setPaymentKey hands it the RSA private key that signs them. Each answer arrives later on the
// main looper, never inside the call.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient
{
	public interface BillingResponseCode
	{
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_NOT_OWNED = 8;
	}

	public interface ProductType
	{
		String INAPP = "inapp";
	}

	public static class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		/**
		 * Has no effect in this stub, which never produces a pending purchase.
		 */
		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(listener);
		}
	}

	private static final List<Purchase> ownedPurchases = new ArrayList<>();

	private static PrivateKey paymentKey;

	private final PurchasesUpdatedListener listener;

	private boolean ready = false;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	/**
	 * For tests only: later purchases are paid and signed with this key; null makes them unpaid.
	 */
	public static void setPaymentKey(PrivateKey key)
	{
		paymentKey = key;
	}

	private static void answer(Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(answer);
	}

	/**
	 * Here the connection always succeeds and onBillingServiceDisconnected is never called,
	 * whereas a real connection to the Play service can fail or drop.
	 */
	public void startConnection(BillingClientStateListener stateListener)
	{
		answer(() ->
		{
			ready = true;
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		});
	}

	public boolean isReady()
	{
		return ready;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener)
	{
		Properties catalog = new Properties();

		try (Reader reader = new FileReader(System.getProperty("billing.catalog", "stubs/billing-catalog.properties")))
		{
			catalog.load(reader);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("billing catalogue unreadable", e);
		}

		List<ProductDetails> details = new ArrayList<>();

		for (QueryProductDetailsParams.Product product : params.products)
		{
			String offer = catalog.getProperty(product.productId);

			if (offer != null)
			{
				String[] currencyAndPrice = offer.trim().split("\\s+", 2);
				details.add(new ProductDetails(product.productId, currencyAndPrice[0], currencyAndPrice[1]));
			}
		}

		answer(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	/**
	 * Unlike the library, this stub shows no purchase screen, ignores the activity and whether
	 * startConnection has finished, and always returns OK. The library returns
	 * SERVICE_DISCONNECTED when the client is not ready.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
		PrivateKey key = paymentKey;

		answer(() ->
		{
			if (key == null)
			{
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
				return;
			}

			try
			{
				String json = new JSONObject().put("productId", productId).put("purchaseToken", UUID.randomUUID().toString())
					.put("purchaseState", Purchase.PurchaseState.PURCHASED).toString();

				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign(key);
				signature.update(json.getBytes());

				Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
				ownedPurchases.add(purchase);

				List<Purchase> purchases = new ArrayList<>();
				purchases.add(purchase);
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("purchase not signed", e);
			}
		});

		return new BillingResult(BillingResponseCode.OK);
	}

	/**
	 * Answers even before startConnection has finished, whereas the library answers
	 * SERVICE_DISCONNECTED in that case.
	 */
	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener)
	{
		List<Purchase> owned = new ArrayList<>(ownedPurchases);

		answer(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener)
	{
		boolean owned = ownedPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
		int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;

		answer(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
	}
}
