/*
 * Checks a purchase's signed JSON against a base64-encoded X.509 RSA public key using SHA1withRSA.
 * Every decode, key or signature error turns into null or false, so verifyPurchase returns true
 * only when the signature actually verifies.
 */
package com.pelletor.coreplugin;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class IabVerify
{
	static PublicKey decodePublicKey(String encodedPublicKey)
	{
		try
		{
			// Base64.decode throws IllegalArgumentException on bad input, which the catch below
			// turns into null.
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);

			if(decodedKey == null)
			{
				return null;
			}

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			if(keyFactory == null)
			{
				return null;
			}

			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e)
		{
			return null;
		}
	}

	static boolean verifySignature(PublicKey publicKey, String signedData, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());

			if(!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				return false;
			}

			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if(signedData == null)
		{
			return false;
		}

		if(signature == null)
		{
			return false;
		}

		if(signature.length() <= 0)
		{
			return false;
		}

		// A null key makes initVerify throw, so verifySignature returns false.
		PublicKey key = decodePublicKey(base64PublicKey);

		if(!verifySignature(key, signedData, signature))
		{
			return false;
		}

		return true;
	}
}
