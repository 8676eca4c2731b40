/*
 * Holds six terminal settings for an EMV transaction and carries them between processes either as
 * a Parcelable or as a TLV list. Each byte-array field is set only through a setter that ignores
 * null or too-short input and otherwise hands BytesUtil.subBytes an offset of 0 and a fixed
 * length. Those lengths are 8, 2, 2, 3 and 5 bytes. The Parcel constructor and writeToParcel must
 * keep the same field order, and toTlvList and fromTlvList must map the same fields to the same
 * six tags.
 */
package com.obtatec.cloudpos.aidl.emv;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BytesUtil;
import com.obtatec.cloudpos.struct.Tlv;
import com.obtatec.cloudpos.struct.TlvList;

public class TerminalParam implements Parcelable {
    private byte[] IFDSn = new byte[0];
    /**
     * The int literal 0xffffffff is -1, a constant that fits in a byte, so the default terminal
     * type is the byte 0xFF.
     */
    private byte terminalType = 0xffffffff;
    private byte[] countryCode = new byte[0];
    private byte[] currencyCode = new byte[0];
    private byte[] capability = new byte[0];
    private byte[] addCapability = new byte[0];

    public TerminalParam() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them: an int length, then the array only
     * when that length is above zero, with the terminal type byte after the serial number. A zero
     * length leaves the field at its empty default. The buffer is allocated at the sent length
     * because readByteArray expects a buffer that matches the written length.
     */
    protected TerminalParam(Parcel in) {
        int length = in.readInt();
        if (length > 0) {
            byte[] ifdsn = new byte[length];
            in.readByteArray(ifdsn);
            setIFDSn(ifdsn);
        }
        setTerminalType(in.readByte());
        length = in.readInt();
        if (length > 0) {
            byte[] countryCode = new byte[length];
            in.readByteArray(countryCode);
            setCountryCode(countryCode);
        }
        length = in.readInt();
        if (length > 0) {
            byte[] currencyCode = new byte[length];
            in.readByteArray(currencyCode);
            setCurrencyCode(currencyCode);
        }
        length = in.readInt();
        if (length > 0) {
            byte[] capability = new byte[length];
            in.readByteArray(capability);
            setCapability(capability);
        }
        length = in.readInt();
        if (length > 0) {
            byte[] addCapability = new byte[length];
            in.readByteArray(addCapability);
            setAddCapability(addCapability);
        }
    }

    /**
     * Any argument its setter rejects keeps the default, so a null or short array here yields an
     * empty field rather than an error.
     */
    public TerminalParam(byte[] IFDSn, byte terminalType, byte[] countryCode, byte[] currencyCode, byte[] capability, byte[] addCapability) {
        setIFDSn(IFDSn);
        setTerminalType(terminalType);
        setCountryCode(countryCode);
        setCurrencyCode(currencyCode);
        setCapability(capability);
        setAddCapability(addCapability);
    }

    public byte[] getIFDSn() {
        return IFDSn;
    }

    public void setIFDSn(byte[] IFDSn) {
        // Input shorter than 8 bytes leaves the current value unchanged. Longer input is passed to
        // BytesUtil.subBytes with offset 0 and length 8.
        if (IFDSn == null || IFDSn.length < 8) {
            return;
        }
        this.IFDSn = BytesUtil.subBytes(IFDSn, 0, 8);
    }

    public byte getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(byte terminalType) {
        this.terminalType = terminalType;
    }

    public byte[] getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(byte[] countryCode) {
        if (countryCode == null || countryCode.length < 2) {
            return;
        }
        this.countryCode = BytesUtil.subBytes(countryCode, 0, 2);
    }

    public byte[] getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(byte[] currencyCode) {
        if (currencyCode == null || currencyCode.length < 2) {
            return;
        }
        this.currencyCode = BytesUtil.subBytes(currencyCode, 0, 2);

    }

    public byte[] getCapability() {
        return capability;
    }

    public void setCapability(byte[] capability) {
        if (capability == null || capability.length < 3) {
            return;
        }
        this.capability = BytesUtil.subBytes(capability, 0, 3);
    }

    public byte[] getAddCapability() {
        return addCapability;
    }

    public void setAddCapability(byte[] addCapability) {
        if (addCapability == null || addCapability.length < 5) {
            return;
        }
        this.addCapability = BytesUtil.subBytes(addCapability, 0, 5);
    }

    public TlvList toTlvList() {
        TlvList tlvList = new TlvList();
        // Each field is added under its tag even when it is still empty. 9F33 carries the terminal
        // capabilities and 9F40 the additional terminal capabilities.
        tlvList.addTlv("9F1E", IFDSn);// IFD Serial Number
        tlvList.addTlv("9F35", new byte[]{terminalType});// Terminal Type
        tlvList.addTlv("9F1A", countryCode);//Terminal Country Code
        tlvList.addTlv("5F2A", currencyCode);//Transaction Currency Code
        tlvList.addTlv("9F33", capability);
        tlvList.addTlv("9F40", addCapability);
        return tlvList;
    }

    /**
     * A missing tag leaves its field untouched. Each value goes through the matching setter, so a
     * one-byte 9F1A value is ignored and the old country code stays.
     */
    public void fromTlvList(TlvList tlvList) {
        if (tlvList == null) {
            return;
        }
        Tlv tlv = tlvList.getTlv("9F1E");
        if (tlv != null) {
            setIFDSn(tlv.getValue());
        }
        tlv = tlvList.getTlv("9F35");
        // Only the first value byte becomes the terminal type; the length check avoids indexing an
        // empty value.
        if (tlv != null && tlv.getLength() >= 1) {
            setTerminalType(tlv.getValue()[0]);
        }
        tlv = tlvList.getTlv("9F1A");
        if (tlv != null) {
            setCountryCode(tlv.getValue());
        }
        tlv = tlvList.getTlv("5F2A");
        if (tlv != null) {
            setCurrencyCode(tlv.getValue());
        }
        tlv = tlvList.getTlv("9F33");
        if (tlv != null) {
            setCapability(tlv.getValue());
        }
        tlv = tlvList.getTlv("9F40");
        if (tlv != null) {
            setAddCapability(tlv.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null or empty array is sent as a lone zero length, which the Parcel constructor reads
        // as a signal to skip the field.
        if (IFDSn != null && IFDSn.length != 0) {
            dest.writeInt(IFDSn.length);
            dest.writeByteArray(IFDSn);
        } else
            dest.writeInt(0);
        // The terminal type sits between the serial number and the country code. Moving it here
        // also requires moving the readByte in the Parcel constructor.
        dest.writeByte(terminalType);
        if (countryCode != null && countryCode.length != 0) {
            dest.writeInt(countryCode.length);
            dest.writeByteArray(countryCode);
        } else
            dest.writeInt(0);
        if (currencyCode != null && currencyCode.length != 0) {
            dest.writeInt(currencyCode.length);
            dest.writeByteArray(currencyCode);
        } else
            dest.writeInt(0);
        if (capability != null && capability.length != 0) {
            dest.writeInt(capability.length);
            dest.writeByteArray(capability);
        } else
            dest.writeInt(0);
        if (addCapability != null && addCapability.length != 0) {
            dest.writeInt(addCapability.length);
            dest.writeByteArray(addCapability);
        } else
            dest.writeInt(0);
    }


    public static final Creator<TerminalParam> CREATOR = new Creator<TerminalParam>() {
        @Override
        public TerminalParam createFromParcel(Parcel in) {
            return new TerminalParam(in);
        }

        @Override
        public TerminalParam[] newArray(int size) {
            return new TerminalParam[size];
        }
    };

    @Override
    public String toString() {
        // Prints each array and the terminal type as hex through BytesUtil, in field order.
        return "IFDSn:" + BytesUtil.bytes2HexString(IFDSn) +
                ",terminalType=" + BytesUtil.byte2HexString(terminalType) +
                ",countryCode:" + BytesUtil.bytes2HexString(countryCode) +
                ",currencyCode:" + BytesUtil.bytes2HexString(currencyCode) +
                ",capability:" + BytesUtil.bytes2HexString(capability) +
                ",addCapability:" + BytesUtil.bytes2HexString(addCapability);
    }
}
