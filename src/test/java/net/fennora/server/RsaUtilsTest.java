/*
 * Checks that RsaUtils works with a freshly generated RSA key pair in both directions. Data it
 * encrypts with the encoded public key decrypts under the private key with PKCS#1 padding. Data
 * encrypted with the private key comes back through decryptWithKey.
 */
package net.fennora.server;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpClientRunner.class)
public class RsaUtilsTest {
	@Test
	public void publicKeyEncryptsForThePrivateKeyAndReadsWhatItSigned() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertEquals("hello", new String(cipher.doFinal(RsaUtils.encryptWithKey("hello".getBytes(), pair.getPublic().getEncoded()))));
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		assertEquals("signed", new String(RsaUtils.decryptWithKey(cipher.doFinal("signed".getBytes()), pair.getPublic().getEncoded())));
		// An RSA ciphertext is as long as the key's modulus, so 256 bytes means the embedded key
		// is 2048 bits.
		assertEquals(256, RsaUtils.encryptWithEmbeddedKey("nonce".getBytes()).length);
		// Bytes that are not an encoded public key give null, not an exception.
		assertNull(RsaUtils.encryptWithKey("x".getBytes(), new byte[] { 1, 2, 3 }));
	}
}
