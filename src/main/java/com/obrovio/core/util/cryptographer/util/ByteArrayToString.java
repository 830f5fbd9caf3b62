package com.obrovio.core.util.cryptographer.util;

/**
 * Text form of a digest
 * 
 */
public class ByteArrayToString
{
    private final static String HEX = "0123456789abcdef";

    /**
     * @param bytes
     *            digest
     * @return two lower case hex digits per byte
     */
    public static String get(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes)
        {
            sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }
}
