/*
 * Encrypts text with AES into uppercase hex and decrypts that hex back to text. The key string is
 * never used as the cipher key directly: getRawKey seeds a SHA1PRNG generator with its bytes and
 * draws a 128-bit AES key from it. decrypt derives its key the same way, so a round trip relies on
 * the generator giving the same bytes for the same seed.
 */
package com.obrovio.core.util.cryptographer.types;

import android.os.Build;

import com.obrovio.core.util.cryptographer.ICryptoProvider;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptographer implements ICryptoProvider
{
    String mKey = "AES_KEY_PLACEHOLDER";

    @Override
    public String encrypt(String plainText)
    {
        byte[] result = new byte[0];
        try
        {
            // The text is taken as default-charset bytes; if anything throws, result stays empty
            // and the method returns an empty string.
            result = encrypt(getRawKey(mKey.getBytes()), plainText.getBytes());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return toHex(result);
    }

    @Override
    public String decrypt(String cipherText)
    {
        byte[] result = new byte[0];
        try
        {
            // Malformed hex or a padding failure is caught here, so bad input or a wrong key
            // yields an empty string instead of an exception.
            result = decrypt(getRawKey(mKey.getBytes()), toByte(cipherText));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return new String(result);
    }
    
    @Override
    public void setKey(String pKey)
    {
        mKey = pKey;
    }
    
    
    private static byte[] getRawKey(byte[] seed) throws Exception
    {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = null;
        // The API level decides whether the generator comes from a named provider or from the
        // default lookup.
        if (Build.VERSION.SDK_INT >= JELLY_BEAN_SDK)
        {
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else
        {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }
    
    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }
    
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    private final static String HEX = "0123456789ABCDEF";
    static final int JELLY_BEAN_SDK = 17;

    public static String toHex(String txt)
    {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex)
    {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString)
    {
        // Reads two hex digits per byte and ignores a trailing odd digit: "3F" gives 63, and "FF"
        // parses to 255, which byteValue wraps to -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf)
    {
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++)
        {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b)
    {
        // Masking after the shift keeps a negative byte's sign bits out of the index: -1 gives 15
        // for both halves and prints "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
