/*
 * Checks an SHA1withRSA signature over the UTF-8 bytes of the data, using a Base64 X.509 public
 * key. Any exception, such as bad Base64, an invalid key or null data, is logged and gives false
 * instead of being thrown.
 */
package com.welvaren.net;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Data signature verifier. 
 */
public final class SignatureVerifier {
	
	public static boolean verify(String data,String signature,String key) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] keyBytes = Base64.decode(key);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			PublicKey publicKey = keyFactory.generatePublic(keySpec);

			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initVerify(publicKey);
			// The signer must have used the same UTF-8 bytes, or the check fails for any non-ASCII
			// text.
			sig.update(data.getBytes("utf-8"));

			byte[] signatureBytes = Base64.decode(signature);
			return sig.verify(signatureBytes);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return false;
		}
	}

}
