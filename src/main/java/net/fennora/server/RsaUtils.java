/*
 * Static RSA helpers using ECB mode with PKCS#1 v1.5 padding. Each parses an X.509 public key,
 * initialises a Cipher and runs doFinal over the whole input as one block. Any failure, such as a
 * bad key, oversized input or bad padding, is logged and becomes a null return, so callers must
 * check for null.
 */
package net.fennora.server;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaUtils
{
    private static String TAG = "RSAUtils";

    public static byte[] encryptWithEmbeddedKey(byte[] data)
    {
        try
        {
            // The key is a Base64 X.509 public key built into the code; NO_WRAP decoding matches
            // its single-line form.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0OUZJk+czvufIQwRmPzbUOUaGLAX83j/VjVQTCDdPaivUaTjqwaEZu5QwqmEZLwv/YaXqzcfNH+bgYuBSrrvpVGg4tDaaY3hSlHi3ptApNnF+FeavGW93qCNNg6DAesE+1PHiGUvd2DpjKuXuR8mYGKn9PaXuNMLSQdKa8+x8fqeeqG2tNNHm0d+iTdMXa185IbXXUoCX/P6EKNPue5b+utiuALNZqD3PZKfSb6b4Z7gdlX3wk5XErD9ZtyrkAyll3qK7uH8OTVIBcqmYvK+Dez9kcGwFxRNf+QDyWgfL1wUbVKAKQ06EAVtFrFfPEe8j0JML00I7otbI8wymxdG4QIDAQAB", Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // doFinal handles one block only; PKCS#1 padding allows at most the key size in bytes
            // minus 11, for example 245 bytes with a 2048-bit key, and longer input throws and
            // yields null.
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }
        return null;
    }

    public static byte[] encryptWithKey(byte[] data, byte[] keyBytes)
    {
        try
        {
            // keyBytes must be raw DER X.509 bytes, not Base64 text, since no decoding happens
            // here.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }

        return null;
    }

    public static byte[] decryptWithKey(byte[] data, byte[] keyBytes)
    {
        try
        {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Decrypting with a public key recovers data produced with the matching private key
            // under the same PKCS#1 padding.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }

        return null;
    }
}
