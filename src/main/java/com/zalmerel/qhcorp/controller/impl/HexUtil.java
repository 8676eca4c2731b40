package com.zalmerel.qhcorp.controller.impl;

/**
 * Hex string helpers for the EMV code. Hex output is uppercase.
 */
public class HexUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 7 gives "07", 26 gives "1A".
     */
    public static String int2HexString(int value) {
        return String.format("%02X", value);
    }

    /**
     * "00A4" gives {0x00, 0xA4}.
     */
    public static byte[] hexStringToByte(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * {0x90, 0x00} gives "9000".
     */
    public static String bcd2str(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Bitwise AND of two hex numbers, as many digits as the first: ("9F", "1F") gives "1F".
     */
    public static String hexStringAnd(String hex1, String hex2) {
        long result = Long.parseLong(hex1, 16) & Long.parseLong(hex2, 16);
        return String.format("%0" + hex1.length() + "X", result);
    }

    /**
     * "444F452F4A4F484E" gives "DOE/JOHN".
     */
    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}
