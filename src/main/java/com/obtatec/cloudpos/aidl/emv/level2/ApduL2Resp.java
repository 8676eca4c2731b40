/*
 * Carries the response to an APDU exchange between processes as a Parcelable: the returned data
 * with its declared length, plus two int status values.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

public class ApduL2Resp implements Parcelable {
    private int lenOut;
    private byte[] dataOut = new byte[0];
    private int swa;
    private int swb;

    public ApduL2Resp() {

    }

    /**
     * Stores the array reference as given. lenOut is not derived from dataOut, so callers must
     * keep the two equal for the Parcel round trip to succeed.
     */
    public ApduL2Resp(int lenOut, byte[] dataOut, int swa, int swb) {
        this.lenOut = lenOut;
        this.dataOut = dataOut;
        this.swa = swa;
        this.swb = swb;
    }


    /**
     * Allocates dataOut at lenOut bytes before readByteArray, which expects the buffer size to
     * match the length writeByteArray stored. A negative lenOut fails the allocation.
     */
    protected ApduL2Resp(Parcel in) {
        lenOut = in.readInt();
        dataOut = new byte[lenOut];
        in.readByteArray(dataOut);
        swa = in.readInt();
        swb = in.readInt();
    }

    public void setLenOut(int lenOut) {
        this.lenOut = lenOut;
    }

    public int getLenOut() {
        return lenOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setSwa(int swa) {
        this.swa = swa;
    }

    public int getSwa() {
        return swa;
    }

    public void setSwb(int swb) {
        this.swb = swb;
    }

    public int getSwb() {
        return swb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // lenOut goes first so the reader can size its buffer before the array arrives.
        dest.writeInt(lenOut);
        dest.writeByteArray(dataOut);
        dest.writeInt(swa);
        dest.writeInt(swb);
    }

    public static final Creator<ApduL2Resp> CREATOR = new Creator<ApduL2Resp>() {
        @Override
        public ApduL2Resp createFromParcel(Parcel in) {
            return new ApduL2Resp(in);
        }

        @Override
        public ApduL2Resp[] newArray(int size) {
            return new ApduL2Resp[size];
        }
    };
}
