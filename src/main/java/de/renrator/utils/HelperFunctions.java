package de.renrator.utils;

/**
 * small conversion helpers of the library
 */
public class HelperFunctions
{
    /**
     * @param bytes the bytes to convert
     * @return the bytes as uppercase hex digits without separators, e.g. {0x30, 0x0A} gives "300A"
     */
    public static String bytesToHexStr(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase());
        }
        return result.toString();
    }
}
