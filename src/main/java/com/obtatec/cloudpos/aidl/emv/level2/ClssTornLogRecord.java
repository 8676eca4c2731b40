/*
 * Describes one record of a contactless torn-transaction log and passes it between processes as a
 * Parcelable. The record holds the PAN with its length and sequence data, a reserved block, and
 * the torn data with its length. Arrays and ints are written in one fixed order and read back in
 * the same order into fixed-size buffers.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

public class ClssTornLogRecord implements Parcelable {
    /* PAN*/
    private byte[] aucPAN = new byte[10];
    /**
     * Kept apart from aucPAN, which defaults to 10 bytes; nothing here ties the two together.
     */
    private int ucPANLen;
    private int ucPANSeqFlg;
    private int ucPANSeq;

    private byte[] aucRFU = new byte[3];

    /* Tornfile Data*/
    private byte[] aucTornData = new byte[1024];

    /**
     * Kept apart from the 1024-byte aucTornData buffer; the class never compares it with the
     * array's size.
     */
    private int unTornDataLen;

    public ClssTornLogRecord() {
    }

    /**
     * Reads into the default 10-, 3- and 1024-byte arrays, and readByteArray requires those sizes
     * to match what the sender wrote.
     */
    protected ClssTornLogRecord(Parcel in) {

        if(aucPAN == null){
            aucPAN = new byte[10];
        }
        in.readByteArray(aucPAN);
        ucPANLen = in.readInt();
        ucPANSeqFlg = in.readInt();
        ucPANSeq = in.readInt();

        if(aucRFU == null){
            aucRFU = new byte[3];
        }
        in.readByteArray(aucRFU);

        if(aucTornData == null){
            aucTornData = new byte[1024];
        }
        in.readByteArray(aucTornData);
        unTornDataLen = in.readInt();
    }


    /**
     * Stores the given references without copying or size checks. To be readable by the Parcel
     * constructor, the arrays must be 10, 3 and 1024 bytes.
     */
    public ClssTornLogRecord(byte[] aucPAN, int ucPANLen, int ucPANSeqFlg, int ucPANSeq, byte[] aucRFU, byte[] aucTornData, int unTornDataLen) {
        this.aucPAN = aucPAN;
        this.ucPANLen = ucPANLen;
        this.ucPANSeqFlg = ucPANSeqFlg;
        this.ucPANSeq = ucPANSeq;
        this.aucRFU = aucRFU;
        this.aucTornData = aucTornData;
        this.unTornDataLen = unTornDataLen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each writeByteArray records its array's own length, which the receiving side compares
        // with its fixed buffer.
        dest.writeByteArray(aucPAN);
        dest.writeInt(ucPANLen);
        dest.writeInt(ucPANSeqFlg);
        dest.writeInt(ucPANSeq);
        dest.writeByteArray(aucRFU);
        dest.writeByteArray(aucTornData);
        dest.writeInt(unTornDataLen);
    }

    public static final Creator<ClssTornLogRecord> CREATOR = new Creator<ClssTornLogRecord>() {
        @Override
        public ClssTornLogRecord createFromParcel(Parcel in) {
            return new ClssTornLogRecord(in);
        }

        @Override
        public ClssTornLogRecord[] newArray(int size) {
            return new ClssTornLogRecord[size];
        }
    };

    public byte[] getAucPAN() {
        return aucPAN;
    }

    public int getUcPANLen() {
        return ucPANLen;
    }

    public int getUcPANSeqFlg() {
        return ucPANSeqFlg;
    }

    public int getUcPANSeq() {
        return ucPANSeq;
    }

    public byte[] getAucRFU() {
        return aucRFU;
    }

    public byte[] getAucTornData() {
        return aucTornData;
    }

    public int getUnTornDataLen() {
        return unTornDataLen;
    }

    public void setAucPAN(byte[] aucPAN) {
        this.aucPAN = aucPAN;
    }

    public void setUcPANLen(int ucPANLen) {
        this.ucPANLen = ucPANLen;
    }

    public void setUcPANSeqFlg(int ucPANSeqFlg) {
        this.ucPANSeqFlg = ucPANSeqFlg;
    }

    public void setUcPANSeq(int ucPANSeq) {
        this.ucPANSeq = ucPANSeq;
    }

    public void setAucRFU(byte[] aucRFU) {
        this.aucRFU = aucRFU;
    }

    public void setAucTornData(byte[] aucTornData) {
        this.aucTornData = aucTornData;
    }

    public void setUnTornDataLen(int unTornDataLen) {
        this.unTornDataLen = unTornDataLen;
    }
}
