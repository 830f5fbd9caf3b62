/*
 * Hashes text with MD5 and returns the digest as the string that ByteArrayToString builds from it.
 * It is the one-way member of the ICryptoProvider family: it takes no key and cannot decrypt.
 */
package com.obrovio.core.util.cryptographer.types;

import com.obrovio.core.util.cryptographer.ICryptoProvider;
import com.obrovio.core.util.cryptographer.util.ByteArrayToString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class that implements Cryptography MD5
 * 
 */
public class MD5Cryptographer implements ICryptoProvider
{

    @Override
    public String encrypt(String text)
    {
        String rval = "";
        byte[] digest = text.getBytes();

        try
        {
            MessageDigest md;
            // If MD5 is unavailable, the exception is printed and an empty string is returned.
            md = MessageDigest.getInstance("MD5");
            md.update(digest);

            byte messageDigest[] = md.digest();
            rval = ByteArrayToString.get(messageDigest);
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return rval;
    }

    @Override
    public String decrypt(String cipherText)
    {
        // Md5 not support decrypt
        return null;
    }

    @Override
    public void setKey(String pKey)
    {
        // Md5 not support key 
        
    }
}
