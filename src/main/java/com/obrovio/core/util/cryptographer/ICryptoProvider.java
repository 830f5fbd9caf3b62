package com.obrovio.core.util.cryptographer;

/**
 * Interface of the Cryptography providers
 * 
 */
public interface ICryptoProvider
{
    /**
     * @param text
     *            Text to encrypt
     * @return Encrypted text (or digest)
     */
    String encrypt(String text);

    /**
     * @param cipherText
     *            Text encrypted
     * @return Decrypted text
     */
    String decrypt(String cipherText);

    /**
     * @param pKey
     *            Cryptography Key
     */
    void setKey(String pKey);
}
