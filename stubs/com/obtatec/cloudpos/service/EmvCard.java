// Stand-in for the chip of an EMV payment card (device SDK side, not served): answers command APDUs.
package com.obtatec.cloudpos.service;

import com.obtatec.cloudpos.struct.BytesUtil;
import com.obtatec.cloudpos.struct.Tlv;
import com.obtatec.cloudpos.struct.TlvList;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The EMV application of a SimulatedCard. A contact card has a PSE (1PAY.SYS.DDF01) whose
 * directory lists the application; a contactless card has a PPSE (2PAY.SYS.DDF01) whose FCI
 * lists it. The PSE directory is in SFI 1, the application's records in SFI 2.
 */
public class EmvCard {

    private static final String PSE = "1PAY.SYS.DDF01";
    private static final String PPSE = "2PAY.SYS.DDF01";
    private static final int SFI = 1;
    private static final int APP_SFI = 2;
    private static final String AIP = "1800";

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SW_CONDITIONS = {0x69, (byte) 0x85};
    private static final byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_RECORD_NOT_FOUND = {0x6A, (byte) 0x83};
    private static final byte[] SW_WRONG_P1P2 = {0x6A, (byte) 0x86};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};
    private static final byte[] SW_CLA_NOT_SUPPORTED = {0x6E, 0x00};

    private enum Selected { NONE, PSE, PPSE, APP }

    private final SimulatedCard card;
    private final boolean contactless;
    private Selected selected = Selected.NONE;

    public EmvCard(SimulatedCard card, boolean contactless) {
        this.card = card;
        this.contactless = contactless;
    }

    public SimulatedCard getCard() {
        return card;
    }

    public byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return SW_WRONG_LENGTH;
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;

        // Cases 1 to 4 (short): CLA INS P1 P2 [Lc data] [Le]
        byte[] data = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
                return SW_WRONG_LENGTH;
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length == 6 + lc) {
                le = apdu[5 + lc] & 0xFF;
            }
        }

        if (cla == 0x00 && ins == 0xA4) {
            return select(p1, data);
        }
        if (cla == 0x80 && ins == 0xA8) {
            return getProcessingOptions(p1, p2, data);
        }
        if (cla == 0x00 && ins == 0xB2) {
            return readRecord(p1, p2, le);
        }
        if (cla != 0x00 && cla != 0x80) {
            return SW_CLA_NOT_SUPPORTED;
        }
        return SW_INS_NOT_SUPPORTED;
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 != 0x04) {
            return SW_WRONG_P1P2;
        }
        String name = new String(data, StandardCharsets.US_ASCII);
        String aid = card.getAid();
        if (!contactless && name.equals(PSE)) {
            selected = Selected.PSE;
            TlvList proprietary = new TlvList();
            proprietary.addTlv("88", new byte[]{SFI});
            return ok(fci(data, proprietary.getBytes()));
        }
        if (contactless && name.equals(PPSE)) {
            selected = Selected.PPSE;
            TlvList proprietary = new TlvList();
            proprietary.addTlv("BF0C", new Tlv("61", applicationEntry()).getBytes());
            return ok(fci(data, proprietary.getBytes()));
        }
        // Partial selection: the AID given may be a prefix of the card's.
        if (data.length >= 5 && aid.startsWith(BytesUtil.bytes2HexString(data))) {
            selected = Selected.APP;
            TlvList proprietary = new TlvList();
            proprietary.addTlv("50", card.getAppLabel().getBytes(StandardCharsets.US_ASCII));
            proprietary.addTlv("87", new byte[]{0x01});
            return ok(fci(BytesUtil.hexString2Bytes(aid), proprietary.getBytes()));
        }
        selected = Selected.NONE;
        return SW_FILE_NOT_FOUND;
    }

    /**
     * The command data must be the 83 template (an empty PDOL gives 8300).
     */
    private byte[] getProcessingOptions(int p1, int p2, byte[] data) {
        if (p1 != 0 || p2 != 0) {
            return SW_WRONG_P1P2;
        }
        if (selected != Selected.APP) {
            return SW_CONDITIONS;
        }
        if (data.length < 2 || (data[0] & 0xFF) != 0x83 || (data[1] & 0xFF) != data.length - 2) {
            return SW_WRONG_LENGTH;
        }
        // AFL: SFI 2, records 1 to 1, none for offline data authentication.
        byte[] afl = {(byte) (APP_SFI << 3), 0x01, 0x01, 0x00};
        return ok(new Tlv("80", BytesUtil.concat(BytesUtil.hexString2Bytes(AIP), afl)).getBytes());
    }

    /**
     * P1 is the record number, P2 the SFI shifted left by three with 100b in the low bits.
     * A wrong non-zero Le is answered 6C with the record's length.
     */
    private byte[] readRecord(int record, int p2, int le) {
        if ((p2 & 0x07) != 0x04 || record == 0) {
            return SW_WRONG_P1P2;
        }
        int sfi = p2 >> 3;
        byte[] body = null;
        if (selected == Selected.PSE && sfi == SFI && record == 1) {
            body = new Tlv("70", new Tlv("61", applicationEntry()).getBytes()).getBytes();
        } else if (selected == Selected.APP && sfi == APP_SFI && record == 1) {
            TlvList tlvs = new TlvList();
            tlvs.addTlv("57", BytesUtil.hexString2Bytes(card.getTrack2()));
            tlvs.addTlv("5F20", card.getHolderName().getBytes(StandardCharsets.US_ASCII));
            body = new Tlv("70", tlvs.getBytes()).getBytes();
        }
        if (body == null) {
            return SW_RECORD_NOT_FOUND;
        }
        if (le > 0 && le != body.length) {
            return new byte[]{0x6C, (byte) body.length};
        }
        return ok(body);
    }

    /**
     * Directory entry: AID, label, priority.
     */
    private byte[] applicationEntry() {
        TlvList entry = new TlvList();
        entry.addTlv("4F", BytesUtil.hexString2Bytes(card.getAid()));
        entry.addTlv("50", card.getAppLabel().getBytes(StandardCharsets.US_ASCII));
        entry.addTlv("87", new byte[]{0x01});
        return entry.getBytes();
    }

    /**
     * 6F { 84 DF name, A5 proprietary template }
     */
    private static byte[] fci(byte[] dfName, byte[] proprietary) {
        TlvList fci = new TlvList();
        fci.addTlv("84", dfName);
        fci.addTlv("A5", proprietary);
        return new Tlv("6F", fci.getBytes()).getBytes();
    }

    private static byte[] ok(byte[] data) {
        return BytesUtil.concat(data, SW_OK);
    }
}
