/*
 * Tests Cryptographer in two ways. It checks a Blowfish round trip of a small XML configuration
 * with a 16-character key. It also checks the MD5 and SHA-1 digests of "abc", as returned by the
 * providers from CryptoProviderFactory, in lowercase hex of 32 and 40 digits.
 */
package com.obrovio.core.util.cryptographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptographerTest {

	private static final String KEY = "0123456789ABCDEF";
	private static final String TEXT = "<Configuration><ConfigLanguage>-1</ConfigLanguage></Configuration>";

	/**
	 * Encrypts TEXT with KEY and requires a cipher that is not empty and differs from the text.
	 * Decrypting it with the same type and key must then give TEXT back.
	 */
	private static void assertRoundTrip(Cryptographer.EncryptType type) {
		Cryptographer c = new Cryptographer();
		String cipher = c.encrypt(type, TEXT, KEY);

		assertNotEquals("", cipher);
		assertNotEquals(TEXT, cipher);
		assertEquals(TEXT, c.decrypt(type, cipher, KEY));
	}

	@Test
	public void blowfishRoundTrip() {
		assertRoundTrip(Cryptographer.EncryptType.Blowfish);
	}

	@Test
	public void md5Digest() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				CryptoProviderFactory.getCryptographer(Cryptographer.EncryptType.MD5).encrypt("abc"));
	}

	@Test
	public void sha1Digest() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				CryptoProviderFactory.getCryptographer(Cryptographer.EncryptType.SHA1).encrypt("abc"));
	}
}
