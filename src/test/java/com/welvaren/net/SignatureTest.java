/*
 * Checks the two pieces the plugin check rests on, using an RSA key pair made in the test.
 * SignatureVerifier must accept a SHA1withRSA signature only for the exact message, signature and
 * key. The package's own Base64 decoder must match java.util.Base64, skip whitespace and return
 * null on malformed input.
 */
package com.welvaren.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the plugin check rests on: SignatureVerifier and Base64, with a key pair made here. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

	static String encode(byte[] bytes) {
		// Uses java.util.Base64 as the reference that the package's Base64 is compared against.
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	@Test
	public void verifierAcceptsOnlyMatchingSignatureAndKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		// Signs the UTF-8 bytes of a 32-hex-digit text, the same form in which the back end signs
		// md5 strings.
		signer.update("9b12fadd6ef0d0822df4474b53b7364b".getBytes("utf-8"));
		String sign = encode(signer.sign());
		String key = encode(pair.getPublic().getEncoded());

		assertTrue(SignatureVerifier.verify("9b12fadd6ef0d0822df4474b53b7364b", sign, key));
		assertFalse(SignatureVerifier.verify("9b12fadd6ef0d0822df4474b53b7364c", sign, key));
		// Replaces the character at index 10 with a different letter, so the signature still
		// decodes but no longer matches.
		String tampered = sign.substring(0, 10) + (sign.charAt(10) == 'A' ? 'B' : 'A') + sign.substring(11);
		assertFalse(SignatureVerifier.verify("9b12fadd6ef0d0822df4474b53b7364b", tampered, key));
		assertFalse(SignatureVerifier.verify("9b12fadd6ef0d0822df4474b53b7364b", "not base64!", key));
		// The same valid signature fails under KeySignatureChecker, which does not use this test's
		// key.
		assertFalse(KeySignatureChecker.verify("9b12fadd6ef0d0822df4474b53b7364b", sign));
	}

	@Test
	public void base64DecodesPaddingAndWhitespaceAndRejectsBadInput() throws Exception {
		// Inputs of 6, 5 and 4 bytes encode with no padding, one = and two =; the last text is two
		// non-ASCII characters, four UTF-8 bytes.
		for (String text : new String[] { "abcdef", "abcde", "abcd", "\u00e9\u00ff" }) {
			byte[] bytes = text.getBytes("utf-8");
			String encoded = encode(bytes);
			assertArrayEquals(encoded, bytes, Base64.decode(encoded));
			// A space, a newline and a tab inserted at the start and after the third character
			// must be ignored.
			assertArrayEquals(bytes, Base64.decode(" " + encoded.substring(0, 3) + "\n\t" + encoded.substring(3)));
		}
		assertArrayEquals(new byte[0], Base64.decode(" \n"));
		assertNull(Base64.decode(null));
		// Each of these is rejected: a missing padding character, a character outside the
		// alphabet, nonzero leftover bits in the last character before padding (B, X), and = in
		// the middle.
		assertNull(Base64.decode("YWJjZA="));
		assertNull(Base64.decode("YW!jZA=="));
		assertNull(Base64.decode("YWJjZB=="));
		assertNull(Base64.decode("YWJjZGX="));
		assertNull(Base64.decode("YWJj=A=="));
	}
}
