/*
 * Carries an APDU command between processes as a Parcelable: a fixed 4-byte command, a data field
 * with its declared length lc, and an expected length le.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

public class ApduL2Send implements Parcelable {
    /**
     * This array is created once and never replaced, so its length stays 4 and the Parcel
     * constructor can read straight into it.
     */
    private byte[] command = new byte[4];
    private int lc = 0;
    private byte[] dataIn = new byte[0];
    private int le = 0;

    public ApduL2Send() {
    }

    /**
     * Reads in writeToParcel's order. dataIn is sized from lc, so on the sending side lc must
     * equal dataIn.length, or readByteArray rejects the mismatch.
     */
    protected ApduL2Send(Parcel in) {
        in.readByteArray(command);
        lc = in.readInt();
        dataIn = new byte[lc];
        in.readByteArray(dataIn);
        le = in.readInt();
    }

    public ApduL2Send(byte[] command, int lc, byte[] dataIn, int le) {
        setCommand(command);
        this.lc = lc;
        this.dataIn = dataIn;
        this.le = le;
    }

    /**
     * Copies the first 4 bytes into the existing array. Null or shorter input leaves the previous
     * command in place.
     */
    public void setCommand(byte[] command) {
        if (command == null || command.length < 4) {
            return;
        }
        System.arraycopy(command, 0, this.command, 0, 4);
    }

    public byte[] getCommand() {
        return command;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public int getLc() {
        return lc;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public int getLe() {
        return le;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(command);
        dest.writeInt(lc);
        dest.writeByteArray(dataIn);
        dest.writeInt(le);

    }

    public static final Creator<ApduL2Send> CREATOR = new Creator<ApduL2Send>() {
        @Override
        public ApduL2Send createFromParcel(Parcel in) {
            return new ApduL2Send(in);
        }

        @Override
        public ApduL2Send[] newArray(int size) {
            return new ApduL2Send[size];
        }
    };
}
