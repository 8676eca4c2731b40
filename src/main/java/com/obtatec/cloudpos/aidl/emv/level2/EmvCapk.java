/*
 * Holds one public key entry (RID, key index, hash and algorithm indicators, modulus, exponent,
 * expiry and checksum) and parcels it. Setters and the full constructor copy their input into
 * bounded arrays. RID, ExpDate and CheckSum keep fixed sizes of 5, 3 and 20 bytes. Modul and
 * Exponent are reallocated to the input length, capped at 248 and 3, and their lengths are
 * recorded. writeToParcel and the parcel constructor share one field order, and the modulus and
 * exponent bodies are present only when their lengths are positive.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

public class EmvCapk extends BaseStruct implements Parcelable {

    private byte[] RID = new byte[5];
    private int  KeyID;
    private int  HashInd;
    private int  ArithInd;
    /**
     * Equals Modul.length whenever it is set by setModul or the parcel constructor; writeToParcel
     * uses it to decide whether to write the body.
     */
    private int ModulLen = 0;
    private byte[]  Modul = new byte[0];
    private int ExponentLen = 0;
    private byte[]  Exponent = new byte[0];
    private byte[]  ExpDate = new byte[3];
    private byte[]  CheckSum = new byte[20];

    public EmvCapk() {
    }

    /**
     * readByteArray fills the preallocated 5-, 3- and 20-byte arrays and throws if the parcel
     * holds an array of any other length, so the sender must use exactly these sizes.
     */
    protected EmvCapk(Parcel in) {
        if (RID == null) {
            RID = new byte[5];
        }
        in.readByteArray(RID);
        KeyID = in.readInt();
        HashInd = in.readInt();
        ArithInd = in.readInt();

        ModulLen = in.readInt();
        // A zero length means no body was written, so Modul stays the empty default.
        if (ModulLen > 0) {
            Modul = new byte[ModulLen];
            in.readByteArray(Modul);
        }

        ExponentLen = in.readInt();
        if (ExponentLen > 0) {
            Exponent = new byte[ExponentLen];
            in.readByteArray(Exponent);
        }

        if (ExpDate == null) {
            ExpDate = new byte[3];
        }
        in.readByteArray(ExpDate);

        if (CheckSum == null) {
            CheckSum = new byte[20];
        }
        in.readByteArray(CheckSum);
    }

    /**
     * Sends every value through the setters, so the same truncation and null skipping apply; a
     * null modulus leaves ModulLen at 0.
     */
    public EmvCapk(byte[] RID, int KeyID, int HashInd, int ArithInd, byte[] Modul, byte[] Exponent, byte[] ExpDate, byte[] CheckSum) {
        setRID(RID);
        setKeyID(KeyID);
        setHashInd(HashInd);
        setArithInd(ArithInd);
        setModul(Modul);
        setExponent(Exponent);
        setExpDate(ExpDate);
        setCheckSum(CheckSum);
    }

    public static final Parcelable.Creator<EmvCapk> CREATOR = new Parcelable.Creator<EmvCapk>() {
        @Override
        public EmvCapk createFromParcel(Parcel in) {
            return new EmvCapk(in);
        }

        @Override
        public EmvCapk[] newArray(int size) {
            return new EmvCapk[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeByteArray(RID);
        dest.writeInt(KeyID);
        dest.writeInt(HashInd);
        dest.writeInt(ArithInd);

        // Writes the length first so the reader knows whether a body follows; this must stay in
        // step with the parcel constructor.
        dest.writeInt(ModulLen);
        if (ModulLen > 0) {
            dest.writeByteArray(Modul);
        }

        dest.writeInt(ExponentLen);
        if (ExponentLen > 0) {
            dest.writeByteArray(Exponent);
        }

        dest.writeByteArray(ExpDate);
        dest.writeByteArray(CheckSum);

    }
    public void setRID(byte[] RID) {
        if (RID == null) {
            return;
        }
        // Copies into the existing 5-byte array: a 3-byte input replaces RID[0..2] and leaves
        // RID[3..4] as they were.
        int len = RID.length <= 5 ? RID.length : 5;
        System.arraycopy(RID, 0, this.RID, 0, len);
    }
    public void setKeyID(int keyID) {
        KeyID = keyID;
    }

    public void setHashInd(int hashInd) {
        HashInd = hashInd;
    }

    public void setArithInd(int arithInd) {
        ArithInd = arithInd;
    }

    /**
     * Null keeps the old modulus; otherwise makes a fresh copy capped at 248 bytes, so a 256-byte
     * input keeps its first 248 and sets ModulLen to 248.
     */
    public void setModul(byte[] modul) {
        if (modul == null) {
            return;
        }
        ModulLen = modul.length <= 248 ? modul.length : 248;
        Modul = new byte[ModulLen];
        System.arraycopy(modul, 0, Modul, 0, ModulLen);
    }

    public void setExponent(byte[] exponent) {
        if (exponent == null) {
            return;
        }
        // Same pattern as setModul, with a cap of 3 bytes.
        ExponentLen = exponent.length <= 3 ? exponent.length : 3;
        Exponent = new byte[ExponentLen];
        System.arraycopy(exponent, 0, Exponent, 0, ExponentLen);
    }

    public void setExpDate(byte[] expDate) {
        if (expDate == null) {
            return;
        }
        // Like setRID, a short input overwrites only its own length and leaves the rest of the
        // fixed array unchanged.
        int len = expDate.length <= 3 ? expDate.length : 3;
        System.arraycopy(expDate, 0, ExpDate, 0, len);
    }

    public void setCheckSum(byte[] checkSum) {
        if (checkSum == null) {
            return;
        }
        int len = checkSum.length <= 20 ? checkSum.length : 20;
        System.arraycopy(checkSum, 0, CheckSum, 0, len);
    }

    /**
     * Getters return the internal arrays, so edits made through them reach writeToParcel.
     */
    public byte[] getRID() {
        return RID;
    }

    public int getKeyID() {
        return KeyID;
    }

    public int getHashInd() {
        return HashInd;
    }

    public int getArithInd() {
        return ArithInd;
    }

    public int getModulLen() {
        return ModulLen;
    }

    public byte[] getModul() {
        return Modul;
    }

    public int getExponentLen() {
        return ExponentLen;
    }

    public byte[] getExponent() {
        return Exponent;
    }

    public byte[] getExpDate() {
        return ExpDate;
    }

    public byte[] getCheckSum() {
        return CheckSum;
    }
}
