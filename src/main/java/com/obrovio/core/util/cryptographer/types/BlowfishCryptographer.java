/*
 * Encrypts and decrypts text with Blowfish, using the key given to setKey as raw bytes. Both
 * directions go through doFinal, which builds a new cipher for each call. Any failure is printed,
 * and the empty result then gives an empty string.
 */
package com.obrovio.core.util.cryptographer.types;

import com.obrovio.core.util.cryptographer.ICryptoProvider;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that implements Cryptography Blowfish (ECB, PKCS5 padding); the cipher text travels as
 * upper case hex, as in AESCryptographer
 * 
 */
public class BlowfishCryptographer implements ICryptoProvider
{
    /**
     * Must be set through setKey before encrypt or decrypt; if it is null the exception is caught
     * and the result is empty.
     */
    String mKey;

    @Override
    public String encrypt(String plainText)
    {
        byte[] result = new byte[0];
        try
        {
            // Key and text are turned into bytes with the platform default charset.
            result = doFinal(Cipher.ENCRYPT_MODE, mKey.getBytes(), plainText.getBytes());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // If encryption failed, the empty array becomes an empty hex string.
        return AESCryptographer.toHex(result);
    }

    @Override
    public String decrypt(String cipherText)
    {
        byte[] result = new byte[0];
        try
        {
            // The hex text is turned back into bytes before decrypting.
            result = doFinal(Cipher.DECRYPT_MODE, mKey.getBytes(), AESCryptographer.toByte(cipherText));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // A failed decryption returns an empty string, not null.
        return new String(result);
    }

    @Override
    public void setKey(String pKey)
    {
        mKey = pKey;
    }

    private static byte[] doFinal(int mode, byte[] key, byte[] data) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(mode, skeySpec);
        return cipher.doFinal(data);
    }
}
