package com.obtatec.cloudpos.aidl.emv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Candidate application entry that crosses the parcel boundary as one fixed 73-byte block, built
 * by toBytes and read back by fromBytes.
 */
public class CandidateApp implements Parcelable {

    //0: The following field contains no information; 1: The following field contains a value.
    private byte issCTIndexFlag;
    //If issCTIndexFlag set to 0, which indicates that this parameter is not available,
    // the data of this field is omitted. If issCTIndexFlag set to 1, the terminal should
    // use the issCTIndex value for further processing.
    private byte issCTIndex;
    //length(value is 0 - 16)
    private byte aidLen = 0;
    //AID(DF Name)
    private byte[] aid = new byte[0];
    //length(value is 0 - 16)
    private byte appLabelLen = 0;
    //Application Label
    private byte[] appLabel = new byte[0];
    //1: ApiID flag field indicating whether the following field contains a value.(1 means ApiID is present)
    private byte apidFLag = 0;
    //ApiID
    private byte apid = 0;
    //length(value is 0 - 8)
    private byte langPrefLen = 0;
    //Supported language
    private byte[] langPref = new byte[0];
    // length(value is 0 - 16)
    private byte apnLen = 0;
    // Application Preferred Name
    private byte[] apn = new byte[0];
    // length(value is 0 - 8)
    private byte kernelIDLen = 0;
    // Kernel Identifier
    private byte[] kernelID = new byte[0];

    public CandidateApp() {

    }

    /**
     * Reads the single byte array that writeToParcel writes.
     */
    private CandidateApp(Parcel in) {
        this.fromBytes(in.createByteArray());
    }

    /**
     * Layout as offset and field: 0 aid length, 1-16 aid; 17 label length, 18-33 label; 34
     * apidFLag; 35 apid; 36 language length, 37-44 languages; 45 issCTIndexFlag; 46 issCTIndex; 47
     * apn length, 48-63 apn; 64 kernel ID length, 65-72 kernel ID. Each length byte is taken from
     * its array and also stored back into the matching length field. Arrays must not exceed their
     * slots: 16, 16, 8, 16 and 8 bytes.
     */
    public byte[] toBytes() {
        byte[] ret = new byte[73];
        System.arraycopy(aid, 0, ret, 1, ret[0] = aidLen = (byte) aid.length);
        System.arraycopy(appLabel, 0, ret, 18, ret[17] = appLabelLen = (byte) appLabel.length);
        ret[34] = apidFLag;
        ret[35] = apid;
        System.arraycopy(langPref, 0, ret, 37, ret[36] = langPrefLen = (byte) langPref.length);
        ret[45] = issCTIndexFlag;
        ret[46] = issCTIndex;
        System.arraycopy(apn, 0, ret, 48, ret[47] = apnLen = (byte) apn.length);
        System.arraycopy(kernelID, 0, ret, 65, ret[64] = kernelIDLen = (byte) kernelID.length);
        return ret;
    }

    /**
     * Null or shorter than 73 bytes changes nothing. A length byte outside its range leaves that
     * field's previous value. This includes 0x80-0xFF, which Java reads as negative. The
     * single-byte fields are always copied.
     */
    public void fromBytes(byte[] data) {
        if (data == null || data.length < 73) {
            return;
        }
        if (data[0] >= 0 & data[0] <= 16) {
            aid = new byte[aidLen = data[0]];
            System.arraycopy(data, 1, aid, 0, aidLen);
        }
        if (data[17] >= 0 & data[17] <= 16) {
            appLabel = new byte[appLabelLen = data[17]];
            System.arraycopy(data, 18, appLabel, 0, appLabelLen);
        }
        apidFLag = data[34];
        apid = data[35];
        if (data[36] >= 0 & data[36] <= 8) {
            langPref = new byte[langPrefLen = data[36]];
            System.arraycopy(data, 37, langPref, 0, langPrefLen);
        }
        issCTIndexFlag = data[45];
        issCTIndex = data[46];
        if (data[47] >= 0 & data[47] <= 16) {
            apn = new byte[apnLen = data[47]];
            System.arraycopy(data, 48, apn, 0, apnLen);
        }
        if (data[64] >= 0 & data[64] <= 8) {
            kernelID = new byte[kernelIDLen = data[64]];
            System.arraycopy(data, 65, kernelID, 0, kernelIDLen);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.toBytes());
    }

    public byte[] getAid() {
        return aid;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public byte getApidFLag() {
        return apidFLag;
    }

    public void setApidFLag(byte apidFLag) {
        this.apidFLag = apidFLag;
    }

    public byte getApid() {
        return apid;
    }

    public byte[] getLangPref() {
        return langPref;
    }

    public byte getIssCTIndexFlag() {
        return issCTIndexFlag;
    }

    public byte getIssCTIndex() {
        return issCTIndex;
    }

    public byte[] getApn() {
        return apn;
    }

    public byte[] getKernelID() {
        return kernelID;
    }

    public static final Creator<CandidateApp> CREATOR = new Creator<CandidateApp>() {
        @Override
        public CandidateApp createFromParcel(Parcel source) {
            return new CandidateApp(source);
        }

        @Override
        public CandidateApp[] newArray(int size) {
            return new CandidateApp[size];
        }
    };
}
