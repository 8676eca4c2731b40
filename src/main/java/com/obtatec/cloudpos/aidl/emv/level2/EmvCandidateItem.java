/*
 * Holds one candidate application entry with an AID, three text fields, a priority byte and a
 * confirm byte, and parcels it as one fixed-size byte block. writeToParcel sends the output of
 * toBytes, and CREATOR passes the received array to the private constructor, which decodes it with
 * fromBytes; callers holding raw bytes use the same pair directly. The block stores a length only
 * for the AID, so the text fields always come back at their full widths, padded with zeros.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

public class EmvCandidateItem extends BaseStruct implements Parcelable {
    /**
     * toBytes reads each array's length, so these fields must not be null when it runs; they start
     * out empty for that reason.
     */
    private byte[] aucAID = new byte[0];
    private byte[] aucAppLabel = new byte[0];
    private byte[] aucPreferAppName = new byte[0];
    private byte[] aucDisplayName = new byte[0];
    private byte ucPriority;
    private byte ucNeedConfirm;
    private byte[] aucRFU = new byte[6]; // Reserved for future use;


    /**
     * Decodes the single byte array written by writeToParcel.
     */
    private EmvCandidateItem(Parcel source) {
        fromBytes(source.createByteArray());
    }

    public EmvCandidateItem() {
    }

    public EmvCandidateItem(byte[] data) {
        fromBytes(data);
    }

    // Fixed 92-byte layout: AID(16) + AID length(1) + label(16+1) + preferred name(16+1)
    // + display name(32+1) + priority(1) + need confirm(1) + RFU(6)
    public byte[] toBytes() {
        // Starts zero-filled, so every byte beyond a copied field, including the spare byte after
        // each text field, stays zero.
        byte[] data = new byte[92];
        int offset = 0;
        // Truncates to 16: a 20-byte AID copies its first 16 bytes and stores 16 at offset 16,
        // while a 7-byte AID stores 7.
        int len = aucAID.length > 16 ? 16 : aucAID.length;
        System.arraycopy(aucAID, 0, data, offset, len);
        offset += 16;
        data[offset] = (byte) len;
        offset += 1;
        len = aucAppLabel.length > 16 ? 16 : aucAppLabel.length;
        System.arraycopy(aucAppLabel, 0, data, offset, len);
        // Advances 17, covering 16 label bytes plus one byte left zero; no label length is stored.
        offset += 17;
        len = aucPreferAppName.length > 16 ? 16 : aucPreferAppName.length;
        System.arraycopy(aucPreferAppName, 0, data, offset, len);
        offset += 17;
        len = aucDisplayName.length > 32 ? 32 : aucDisplayName.length;
        System.arraycopy(aucDisplayName, 0, data, offset, len);
        // Label takes bytes 17..33, preferred name 34..50 and display name 51..83, so priority
        // lands at 84, confirm at 85 and RFU at 86..91.
        offset += 33;
        data[offset] = ucPriority;
        offset += 1;
        data[offset] = ucNeedConfirm;
        offset += 1;
        len = aucRFU.length > 6 ? 6 : aucRFU.length;
        System.arraycopy(aucRFU, 0, data, offset, len);

        return data;
    }


    public void fromBytes(byte[] data) {
        int offset = 0;
        // 86 bytes reach through the confirm byte; null or shorter input returns early and leaves
        // every field unchanged.
        if (data == null || data.length < 86) {
            return;
        }

        // data[16] is a signed byte, so a stored length above 127 reads as negative and fails the
        // check; on failure aucAID keeps its previous value, but the other fields are still
        // decoded.
        boolean isAidLessThanMax = data[16] >= 0 & data[16] <= 16;

        if (isAidLessThanMax) {
            int aidLen = data[16];
            aucAID = new byte[aidLen];
            System.arraycopy(data, 0, aucAID, offset, aidLen);
        }
        offset += 17;
        // Always 16 bytes whatever the original label was, so a 5-byte label comes back as 16
        // bytes with 11 trailing zeros.
        aucAppLabel = new byte[16];
        System.arraycopy(data, offset, aucAppLabel, 0, 16);
        offset += 17;
        aucPreferAppName = new byte[16];
        System.arraycopy(data, offset, aucPreferAppName, 0, 16);
        offset += 17;
        aucDisplayName = new byte[32];
        System.arraycopy(data, offset, aucDisplayName, 0, 32);
        offset += 33;
        ucPriority = data[offset];
        offset += 1;
        ucNeedConfirm = data[offset];
        offset += 1;
        // RFU may be partly present: an 88-byte input copies 2 RFU bytes and leaves 4 zero, while
        // 92 or more bytes copy all 6.
        int len = data.length >= 92 ? 6 : data.length - 86;
        aucRFU = new byte[6];
        System.arraycopy(data, offset, aucRFU, 0, len);
    }

    public static final Parcelable.Creator<EmvCandidateItem> CREATOR = new Parcelable.Creator<EmvCandidateItem>() {
        @Override
        public EmvCandidateItem createFromParcel(Parcel source) {
            return new EmvCandidateItem(source);
        }

        @Override
        public EmvCandidateItem[] newArray(int size) {
            return new EmvCandidateItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Sending one array for the whole item keeps the parcel form identical to toBytes.
        dest.writeByteArray(toBytes());
    }

    public byte[] getAucAID() {
        return aucAID;
    }

    public void setAucAID(byte[] aucAID) {
        this.aucAID = aucAID;
    }

    public byte[] getAucAppLabel() {
        return aucAppLabel;
    }

    public void setAucAppLabel(byte[] aucAppLabel) {
        this.aucAppLabel = aucAppLabel;
    }

    public byte[] getAucPreferAppName() {
        return aucPreferAppName;
    }

    public void setAucPreferAppName(byte[] aucPreferAppName) {
        this.aucPreferAppName = aucPreferAppName;
    }

    public byte[] getAucDisplayName() {
        return aucDisplayName;
    }

    public void setAucDisplayName(byte[] aucDisplayName) {
        this.aucDisplayName = aucDisplayName;
    }

    public byte getUcPriority() {
        return ucPriority;
    }

    public void setUcPriority(byte ucPriority) {
        this.ucPriority = ucPriority;
    }

    public byte getUcNeedConfirm() {
        return ucNeedConfirm;
    }

    public void setUcNeedConfirm(byte ucNeedConfirm) {
        this.ucNeedConfirm = ucNeedConfirm;
    }

    public byte[] getAucRFU() {
        return aucRFU;
    }

    public void setAucRFU(byte[] aucRFU) {
        this.aucRFU = aucRFU;
    }
}
