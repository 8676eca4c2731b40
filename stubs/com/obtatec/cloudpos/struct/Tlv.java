// Stand-in for the device SDK's com.obtatec.cloudpos.struct.Tlv (outside code, not served).
package com.obtatec.cloudpos.struct;

/**
 * One BER-TLV element: tag as uppercase hex, value as bytes.
 */
public class Tlv {

    private final String tag;
    private final byte[] value;

    public Tlv(String tag, byte[] value) {
        this.tag = tag.toUpperCase();
        this.value = value == null ? new byte[0] : value;
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return value.length;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Tag, length and value; lengths from 0x80 on take the 81 / 82 long form.
     */
    public byte[] getBytes() {
        byte[] length;
        if (value.length < 0x80) {
            length = new byte[]{(byte) value.length};
        } else if (value.length <= 0xFF) {
            length = new byte[]{(byte) 0x81, (byte) value.length};
        } else {
            length = new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        return BytesUtil.concat(BytesUtil.hexString2Bytes(tag), length, value);
    }

    @Override
    public String toString() {
        return tag + ":" + BytesUtil.bytes2HexString(value);
    }
}
