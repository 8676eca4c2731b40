/*
 * Holds one contactless combination of limit values, byte arrays and int flags, and moves it
 * between processes as an Android Parcelable. Values enter through the setters or readFromParcel
 * and leave through the getters or writeToParcel, which writes one long, seven byte arrays and
 * eleven ints in a fixed order. readFromParcel reads back in exactly that order, so adding,
 * removing or reordering a field means changing both methods together. Arrays are stored and
 * handed out by reference.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

public class Combination extends BaseStruct implements Parcelable {
    private long ulTermFLmt = 0;// terminal floor limit for contactless transactions
    /**
     * Arrays default to null, and a null array survives the parcel round trip as null because
     * writeByteArray and createByteArray carry null as its own marker.
     */
    private byte[] aucRdClssTxnLmt = null;// contactless transaction limit
    private byte[] aucRdCVMLmt = null;// contactless CVM required limit
    private byte[] aucRdClssFLmt = null;// contactless floor limit
    private byte[] aucAID = null;
    private byte[] aucKernelID = null;
    private byte[] aucReaderTTQ = null;
    private byte[] aucRFU = null;// Reserved for future use;

    /**
     * Flags are plain ints with no range check, written and read as full ints rather than single
     * bytes.
     */
    private int ucTermFLmtFlg = 0;
    private int ucRdClssTxnLmtFlg = 0;
    private int ucRdCVMLmtFlg = 0;
    private int ucRdClssFLmtFlg = 0;
    private int ucZeroAmtNoAllowed = 0;
    private int ucCrypto17Flg = 0;
    private int ucExSelectSuppFlg = 0;
    private int ucStatusCheckFlg = 0;
    /**
     * This length and ucKernIDLen are held apart from aucAID and aucKernelID; no setter derives
     * them from the arrays, so a caller that changes an array must also set its length.
     */
    private int ucAidLen = 0;
    private int ucPartMatch = 0;
    private int ucKernIDLen = 0;
    /**
     * Lets Parcel rebuild instances: createFromParcel delegates to the parcel constructor, and
     * newArray returns a null-filled array of the requested size.
     */
    public static final Creator<Combination> CREATOR =new Creator<Combination>() {
        @Override
        public Combination createFromParcel(Parcel in) {
            return new Combination(in);
        }

        @Override
        public Combination[] newArray(int size) {
            return new Combination[size];
        }
    };

    /**
     * Resets each field to the value its initializer already gives, so a new instance starts with
     * null arrays and zero numbers.
     */
    public Combination() {
        ulTermFLmt = 0;
        aucRdClssTxnLmt = null;
        aucRdCVMLmt = null;
        aucRdClssFLmt = null;
        aucAID = null;
        aucKernelID = null;
        aucReaderTTQ = null;
        aucRFU = null;
        ucTermFLmtFlg = 0;
        ucRdClssTxnLmtFlg = 0;
        ucRdCVMLmtFlg = 0;
        ucRdClssFLmtFlg = 0;
        ucZeroAmtNoAllowed = 0;
        ucCrypto17Flg = 0;
        ucExSelectSuppFlg = 0;
        ucStatusCheckFlg = 0;
        ucAidLen = 0;
        ucPartMatch = 0;
        ucKernIDLen = 0;
    }

    /**
     * Used by CREATOR, and keeps decoding in one place by going through readFromParcel.
     */
    protected Combination(Parcel in) {
        readFromParcel(in);
    }

    /**
     * This method is public, so it can also refill an existing instance. It must read in the same
     * order that writeToParcel writes, because a Parcel has no field names and one skipped or
     * swapped read shifts every later value.
     */
    public void readFromParcel(Parcel in) {
        ulTermFLmt = in.readLong();
        // Returns null wherever the writer wrote a null array, which matches the null defaults.
        aucRdClssTxnLmt = in.createByteArray();
        aucRdCVMLmt = in.createByteArray();
        aucRdClssFLmt = in.createByteArray();
        aucAID = in.createByteArray();
        aucKernelID = in.createByteArray();
        aucReaderTTQ = in.createByteArray();
        aucRFU = in.createByteArray();
        ucTermFLmtFlg = in.readInt();
        ucRdClssTxnLmtFlg = in.readInt();
        ucRdCVMLmtFlg = in.readInt();
        ucRdClssFLmtFlg = in.readInt();
        ucZeroAmtNoAllowed = in.readInt();
        ucCrypto17Flg = in.readInt();
        ucExSelectSuppFlg = in.readInt();
        ucStatusCheckFlg = in.readInt();
        ucAidLen = in.readInt();
        ucPartMatch = in.readInt();
        ucKernIDLen = in.readInt();
    }
    /**
     * Writes the long first, then the seven arrays, then the eleven ints; the flags argument is
     * ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ulTermFLmt);
        dest.writeByteArray(aucRdClssTxnLmt);
        dest.writeByteArray(aucRdCVMLmt);
        dest.writeByteArray(aucRdClssFLmt);
        dest.writeByteArray(aucAID);
        dest.writeByteArray(aucKernelID);
        dest.writeByteArray(aucReaderTTQ);
        dest.writeByteArray(aucRFU);
        dest.writeInt(ucTermFLmtFlg);
        dest.writeInt(ucRdClssTxnLmtFlg);
        dest.writeInt(ucRdCVMLmtFlg);
        dest.writeInt(ucRdClssFLmtFlg);
        dest.writeInt(ucZeroAmtNoAllowed);
        dest.writeInt(ucCrypto17Flg);
        dest.writeInt(ucExSelectSuppFlg);
        dest.writeInt(ucStatusCheckFlg);
        dest.writeInt(ucAidLen);
        dest.writeInt(ucPartMatch);
        dest.writeInt(ucKernIDLen);
    }
    /**
     * No file descriptors are carried, so the contents mask is zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Setters keep the caller's own array, so later changes the caller makes to it show up here
     * and in what writeToParcel sends.
     */
    public void setAucRdClssTxnLmt(byte[] aucRdClssTxnLmt) {
        this.aucRdClssTxnLmt = aucRdClssTxnLmt;
    }

    public void setAucRdCVMLmt(byte[] aucRdCVMLmt) {
        this.aucRdCVMLmt = aucRdCVMLmt;
    }

    public void setAucRdClssFLmt(byte[] aucRdClssFLmt) {
        this.aucRdClssFLmt = aucRdClssFLmt;
    }

    public void setAucAID(byte[] aucAID) {
        this.aucAID = aucAID;
    }

    public void setAucKernelID(byte[] aucKernelID) {
        this.aucKernelID = aucKernelID;
    }

    public void setAucReaderTTQ(byte[] aucReaderTTQ) {
        this.aucReaderTTQ = aucReaderTTQ;
    }

    public void setAucRFU(byte[] aucRFU) {
        this.aucRFU = aucRFU;
    }

    public void setUlTermFLmt(long ulTermFLmt) {
        this.ulTermFLmt = ulTermFLmt;
    }

    public void setUcTermFLmtFlg(int ucTermFLmtFlg) {
        this.ucTermFLmtFlg = ucTermFLmtFlg;
    }

    public void setUcRdClssTxnLmtFlg(int ucRdClssTxnLmtFlg) {
        this.ucRdClssTxnLmtFlg = ucRdClssTxnLmtFlg;
    }

    public void setUcRdCVMLmtFlg(int ucRdCVMLmtFlg) {
        this.ucRdCVMLmtFlg = ucRdCVMLmtFlg;
    }

    public void setUcRdClssFLmtFlg(int ucRdClssFLmtFlg) {
        this.ucRdClssFLmtFlg = ucRdClssFLmtFlg;
    }

    public void setUcZeroAmtNoAllowed(int ucZeroAmtNoAllowed) {
        this.ucZeroAmtNoAllowed = ucZeroAmtNoAllowed;
    }

    public void setUcCrypto17Flg(int ucCrypto17Flg) {
        this.ucCrypto17Flg = ucCrypto17Flg;
    }

    public void setUcExSelectSuppFlg(int ucExSelectSuppFlg) {
        this.ucExSelectSuppFlg = ucExSelectSuppFlg;
    }

    public void setUcStatusCheckFlg(int ucStatusCheckFlg) {
        this.ucStatusCheckFlg = ucStatusCheckFlg;
    }

    public void setUcAidLen(int ucAidLen) {
        this.ucAidLen = ucAidLen;
    }

    public void setUcPartMatch(int ucPartMatch) {
        this.ucPartMatch = ucPartMatch;
    }

    public void setUcKernIDLen(int ucKernIDLen) {
        this.ucKernIDLen = ucKernIDLen;
    }

    /**
     * Getters return the internal array, so edits made through them change this object and its
     * parcel output.
     */
    public byte[] getAucRdClssTxnLmt() {
        return aucRdClssTxnLmt;
    }

    public byte[] getAucRdCVMLmt() {
        return aucRdCVMLmt;
    }

    public byte[] getAucRdClssFLmt() {
        return aucRdClssFLmt;
    }

    public byte[] getAucReaderTTQ() {
        return aucReaderTTQ;
    }

    public byte[] getAucRFU() {
        return aucRFU;
    }

    public long getUlTermFLmt() {
        return ulTermFLmt;
    }

    public byte[] getAucAID() {
        return aucAID;
    }

    public byte[] getAucKernelID() {
        return aucKernelID;
    }

    public int getUcTermFLmtFlg() {
        return ucTermFLmtFlg;
    }

    public int getUcRdClssTxnLmtFlg() {
        return ucRdClssTxnLmtFlg;
    }

    public int getUcRdCVMLmtFlg() {
        return ucRdCVMLmtFlg;
    }

    public int getUcRdClssFLmtFlg() {
        return ucRdClssFLmtFlg;
    }

    public int getUcZeroAmtNoAllowed() {
        return ucZeroAmtNoAllowed;
    }

    public int getUcCrypto17Flg() {
        return ucCrypto17Flg;
    }

    public int getUcExSelectSuppFlg() {
        return ucExSelectSuppFlg;
    }

    public int getUcStatusCheckFlg() {
        return ucStatusCheckFlg;
    }

    public int getUcAidLen() {
        return ucAidLen;
    }

    public int getUcPartMatch() {
        return ucPartMatch;
    }

    public int getUcKernIDLen() {
        return ucKernIDLen;
    }
}
