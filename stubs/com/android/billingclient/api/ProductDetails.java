// Stand-in for Google Play Billing's ProductDetails (see BillingClient): a catalogue product.
package com.android.billingclient.api;

public class ProductDetails
{
	private final String productId;
	private final OneTimePurchaseOfferDetails offerDetails;

	ProductDetails(String productId, String priceCurrencyCode, String formattedPrice)
	{
		this.productId = productId;
		this.offerDetails = new OneTimePurchaseOfferDetails(priceCurrencyCode, formattedPrice);
	}

	public String getProductId()
	{
		return productId;
	}

	/**
	 * Never null in this stub, whereas the library returns null for subscription products.
	 */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
	{
		return offerDetails;
	}

	public static class OneTimePurchaseOfferDetails
	{
		private final String priceCurrencyCode;
		private final String formattedPrice;

		OneTimePurchaseOfferDetails(String priceCurrencyCode, String formattedPrice)
		{
			this.priceCurrencyCode = priceCurrencyCode;
			this.formattedPrice = formattedPrice;
		}

		public String getPriceCurrencyCode()
		{
			return priceCurrencyCode;
		}

		public String getFormattedPrice()
		{
			return formattedPrice;
		}
	}
}
