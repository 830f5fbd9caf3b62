/*
 * Maps each Cryptographer.EncryptType to a freshly created ICryptoProvider, so a key set on one
 * call's provider never carries over to another. Cryptographer obtains a provider here and then
 * sets its key before it encrypts or decrypts.
 */
package com.obrovio.core.util.cryptographer;

import com.obrovio.core.util.cryptographer.types.AESCryptographer;
import com.obrovio.core.util.cryptographer.types.BlowfishCryptographer;
import com.obrovio.core.util.cryptographer.types.MD5Cryptographer;
import com.obrovio.core.util.cryptographer.types.SHA1Cryptographer;

/**
 * Class that returns the correct Cryptography provider
 * 
 */
public class CryptoProviderFactory
{
    /**
     * Return the correct Cryptography provider
     * 
     * @param pEncryptType
     *            Type of Cryptography <see cref="EncryptType"/>
     * @return specific Cryptographer provider
     */
    public static ICryptoProvider getCryptographer(Cryptographer.EncryptType pEncryptType)
    {
        if (pEncryptType == Cryptographer.EncryptType.Blowfish)
        {
            return new BlowfishCryptographer();
        }
        else if (pEncryptType == Cryptographer.EncryptType.AES)
        {
            return new AESCryptographer();
        } else if (pEncryptType == Cryptographer.EncryptType.MD5)
        {
            return new MD5Cryptographer();
        } else if (pEncryptType == Cryptographer.EncryptType.SHA1)
        {
            return new SHA1Cryptographer();
        } else if (pEncryptType == Cryptographer.EncryptType.SHA256)
        {
            return new SHA1Cryptographer();
        }
        // A null or unmatched type yields null, and a caller that calls setKey on the result
        // straight away, as Cryptographer does, then gets a NullPointerException.
        return null;
    }

}
