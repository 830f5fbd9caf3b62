package com.obrovio.core.util.cryptographer;

/**
 * Class in charge of Cryptography Operations
 * 
 */
public class Cryptographer
{
    public enum EncryptType
    {
        Blowfish,
        AES,
        MD5,
        SHA1,
        SHA256
    }

    /**
     * Method that encrypts a string and returns a string encrypted
     * 
     * @param text
     *            Text to encrypt
     * @param pEncryptType
     *            Type of Cryptography <see cref="EncryptType"/>
     * @param pKey
     *            Cryptography Key
     * @return Encrypted text
     */
    public String encrypt(EncryptType pEncryptType, String text, String pKey)
    {
        ICryptoProvider cryptographer = CryptoProviderFactory.getCryptographer(pEncryptType);
        cryptographer.setKey(pKey);
        return cryptographer.encrypt(text);
    }

    /**
     * Method that decrypts the text encrypted
     * 
     * @param text
     *            text encrypted
     * @param pEncryptType
     *            Type of Cryptography <see cref="EncryptType"/>
     * @param pKey
     *            Cryptography Key
     * @return Decrypted text
     */
    public String decrypt(EncryptType pEncryptType, String text, String pKey)
    {
        ICryptoProvider cryptographer = CryptoProviderFactory.getCryptographer(pEncryptType);
        cryptographer.setKey(pKey);
        return cryptographer.decrypt(text);
    }
}
