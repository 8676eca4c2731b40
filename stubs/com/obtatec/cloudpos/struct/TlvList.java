// Stand-in for the device SDK's com.obtatec.cloudpos.struct.TlvList (outside code, not served).
package com.obtatec.cloudpos.struct;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TLV elements by tag, in the order they were added. Adding a tag again replaces its value.
 */
public class TlvList {

    private final Map<String, Tlv> tlvs = new LinkedHashMap<>();

    public TlvList() {
    }

    public void addTlv(String tag, byte[] value) {
        Tlv tlv = new Tlv(tag, value);
        tlvs.put(tlv.getTag(), tlv);
    }

    public Tlv getTlv(String tag) {
        return tlvs.get(tag.toUpperCase());
    }

    /**
     * The encoded elements one after another, e.g. as the value of a template.
     */
    public byte[] getBytes() {
        byte[] result = new byte[0];
        for (Tlv tlv : tlvs.values()) {
            result = BytesUtil.concat(result, tlv.getBytes());
        }
        return result;
    }
}
