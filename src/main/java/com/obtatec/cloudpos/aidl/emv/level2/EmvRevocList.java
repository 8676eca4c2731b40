/*
 * Holds one revocation entry made of a 5-byte RID, a key index and a 3-byte certificate serial
 * number, and parcels the three values in that order.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

public class EmvRevocList extends BaseStruct implements Parcelable {
    private byte[] ucRid = new byte[5];// RID
    private int ucIndex;// Public Key Index
    private byte[] ucCertSn = new byte[3];// Certificate Serial Number

    /**
     * readByteArray fills the preallocated 5- and 3-byte arrays and throws on any other length, so
     * the sender's arrays must be exactly those sizes.
     */
    protected EmvRevocList(Parcel in) {
        if (ucRid == null) {
            ucRid = new byte[5];
        }
        in.readByteArray(ucRid);
        this.ucIndex = in.readInt();
        if (ucCertSn == null) {
            ucCertSn = new byte[3];
        }
        in.readByteArray(ucCertSn);
    }
    public EmvRevocList(){

    }
    /**
     * Stores the given arrays as they are, with no copy and no length check; arrays that are not 5
     * and 3 bytes long cannot be read back by the parcel constructor.
     */
    public EmvRevocList(byte[] ucRid, int ucIndex, byte[] ucCertSn) {
        this.ucRid = ucRid;
        this.ucIndex = ucIndex;
        this.ucCertSn = ucCertSn;
    }

    public static final Creator<EmvRevocList> CREATOR = new Creator<EmvRevocList>() {
        @Override
        public EmvRevocList createFromParcel(Parcel in) {
            return new EmvRevocList(in);
        }

        @Override
        public EmvRevocList[] newArray(int size) {
            return new EmvRevocList[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the parcel constructor: RID, index, then serial number.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(ucRid);
        dest.writeInt(ucIndex);
        dest.writeByteArray(ucCertSn);
    }

    public byte[] getUcRid() {
        return ucRid;
    }

    public int getUcIndex() {
        return ucIndex;
    }

    public byte[] getUcCertSn() {
        return ucCertSn;
    }

    /**
     * Stores the reference the same way the constructor does, so the 5-byte size is up to the
     * caller.
     */
    public void setUcRid(byte[] ucRid) {
        this.ucRid = ucRid;
    }

    public void setUcIndex(int ucIndex) {
        this.ucIndex = ucIndex;
    }

    public void setUcCertSn(byte[] ucCertSn) {
        this.ucCertSn = ucCertSn;
    }
}
