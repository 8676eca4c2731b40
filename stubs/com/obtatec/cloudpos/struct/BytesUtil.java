// Stand-in for the device SDK's com.obtatec.cloudpos.struct.BytesUtil (outside code, not served).
package com.obtatec.cloudpos.struct;

/**
 * Byte array helpers; hex strings are uppercase.
 */
public class BytesUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Copies length bytes starting at offset.
     */
    public static byte[] subBytes(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    public static String byte2HexString(byte b) {
        return "" + HEX[(b >> 4) & 0x0F] + HEX[b & 0x0F];
    }

    public static String bytes2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * "9F1A" gives {0x9F, 0x1A}.
     */
    public static byte[] hexString2Bytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, pos, part.length);
            pos += part.length;
        }
        return result;
    }
}
