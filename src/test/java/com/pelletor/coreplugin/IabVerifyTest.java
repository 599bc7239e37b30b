/*
 * Checks IabVerify.verifyPurchase with a fresh RSA key pair. Data signed with SHA1withRSA by the
 * private half must pass against the Base64 public key. Changed data, an empty signature or an
 * unparsable key must each give false rather than throw.
 */
package com.pelletor.coreplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabVerifyTest
{
	@Test
	public void verifyPurchaseAcceptsOnlyDataSignedWithTheKeysPrivateHalf() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		String data = "{\"productId\":\"gem_100\"}";

		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		assertTrue(IabVerify.verifyPurchase(publicKey, data, signature));
		// The signature belongs to gem_100's data, so it must fail for gem_500's data.
		assertFalse(IabVerify.verifyPurchase(publicKey, "{\"productId\":\"gem_500\"}", signature));
		assertFalse(IabVerify.verifyPurchase(publicKey, data, ""));
		assertFalse(IabVerify.verifyPurchase("not a key", data, signature));
	}
}
