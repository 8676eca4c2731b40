/*
 * Checks that TerminalParam turns into a TLV list and back. The six fields are written in
 * constructor order, each as tag, one-byte length and value, and a copy filled from that list
 * prints the same. The test then feeds values of the wrong length and expects them to be ignored.
 */
package com.obtatec.cloudpos.aidl.emv;

import com.obtatec.cloudpos.struct.BytesUtil;
import com.obtatec.cloudpos.struct.TlvList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TerminalParamTest {

    @Test
    public void tlvRoundTrip() {
        TerminalParam param = new TerminalParam("12345678".getBytes(), (byte) 0x22,
                BytesUtil.hexString2Bytes("0840"), BytesUtil.hexString2Bytes("0840"),
                BytesUtil.hexString2Bytes("E0F8C8"), BytesUtil.hexString2Bytes("6000F0A001"));
        TlvList tlvs = param.toTlvList();
        // The terminal id, for example, is tag 9F1E, length 08, then the eight ASCII bytes of
        // 12345678.
        assertEquals("9F1E083132333435363738" + "9F350122" + "9F1A020840" + "5F2A020840" + "9F3303E0F8C8" + "9F40056000F0A001",
                BytesUtil.bytes2HexString(tlvs.getBytes()));

        TerminalParam copy = new TerminalParam();
        copy.fromTlvList(tlvs);
        // The fields are compared through toString rather than one by one.
        assertEquals(param.toString(), copy.toString());

        // A value too short for its field leaves the field as it was
        TlvList shortValues = new TlvList();
        // One byte is given for a two-byte field and four for a three-byte one; both fields keep
        // 0840 and E0F8C8 from the round trip.
        shortValues.addTlv("9F1A", new byte[]{0x08});
        shortValues.addTlv("9F33", BytesUtil.hexString2Bytes("E0F8C8FF"));
        copy.fromTlvList(shortValues);
        assertArrayEquals(BytesUtil.hexString2Bytes("0840"), copy.getCountryCode());
        assertArrayEquals(BytesUtil.hexString2Bytes("E0F8C8"), copy.getCapability());
    }
}
