/*
 * Holds one entry of a candidate application list and moves it between processes as a Parcelable.
 * The entry covers card and terminal AIDs, labels, kernel identifiers, issuer data, extended
 * selection and the reader TTQ, all kept as strings. In this class the fields are set only by the
 * Parcel constructor and are read through getters. The constructor and writeToParcel must read and
 * write them in one identical order of ints and strings.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtatec.cloudpos.struct.BaseStruct;

public class CandList extends BaseStruct implements Parcelable {

    /**
     * Each length int sits next to the string it describes and is sent on its own; nothing here
     * checks it against the string's length.
     */
    private int ucIccAidLen;
    private String aucIccAID;
    private int ucAppLabelLen;
    private String aucAppLabel;
    private int ucPreferNameLen;
    private String aucPreferName;
    private int ucPriority;

    private int ucKernIDLen;
    private String aucKernelID;

    private int ucTmAidLen;
    private String aucTmAID;
    /**
     * The issuer country code and issuer ID, like the reader TTQ below, have no length field of
     * their own.
     */
    private String aucIssCountryCode;
    private String aucIssIDNum;


    private int ucReqKernIDLen;
    private String aucReqKernelID;

    /* Extended Selection */
    private int ucExtendedSelLen;
    private String aucExtendedSel;

    private String aucReaderTTQ;

    public int getUcIccAidLen() {
        return ucIccAidLen;
    }

    public String getAucIccAID() {
        return aucIccAID;
    }

    public int getUcAppLabelLen() {
        return ucAppLabelLen;
    }

    public String getAucAppLabel() {
        return aucAppLabel;
    }

    public int getUcPreferNameLen() {
        return ucPreferNameLen;
    }

    public String getAucPreferName() {
        return aucPreferName;
    }

    public int getUcPriority() {
        return ucPriority;
    }

    public int getUcKernIDLen() {
        return ucKernIDLen;
    }

    public String getAucKernelID() {
        return aucKernelID;
    }

    public int getUcTmAidLen() {
        return ucTmAidLen;
    }

    public String getAucTmAID() {
        return aucTmAID;
    }

    public String getAucIssCountryCode() {
        return aucIssCountryCode;
    }

    public String getAucIssIDNum() {
        return aucIssIDNum;
    }

    public int getUcReqKernIDLen() {
        return ucReqKernIDLen;
    }

    public String getAucReqKernelID() {
        return aucReqKernelID;
    }

    public int getUcExtendedSelLen() {
        return ucExtendedSelLen;
    }

    public String getAucExtendedSel() {
        return aucExtendedSel;
    }

    public String getAucReaderTTQ() {
        return aucReaderTTQ;
    }


    /**
     * Leaves every string null and every int zero. writeString and readString pass null through,
     * so an empty instance round-trips.
     */
    public CandList() {

    }

    /**
     * Mirrors writeToParcel field by field. Adding a field to one method but not the other shifts
     * every later read onto the wrong value.
     */
    protected CandList(Parcel in) {
        ucIccAidLen = in.readInt();
        aucIccAID = in.readString();
        ucAppLabelLen = in.readInt();
        aucAppLabel = in.readString();
        ucPreferNameLen = in.readInt();
        aucPreferName = in.readString();
        // The priority is a lone int between the preferred name and the kernel ID, read without a
        // paired string.
        ucPriority = in.readInt();

        ucKernIDLen = in.readInt();
        aucKernelID = in.readString();

        ucTmAidLen = in.readInt();
        aucTmAID = in.readString();
        aucIssCountryCode = in.readString();
        aucIssIDNum = in.readString();


        ucReqKernIDLen = in.readInt();
        aucReqKernelID = in.readString();

        /* Extended Selection */
        ucExtendedSelLen = in.readInt();
        aucExtendedSel = in.readString();

        aucReaderTTQ = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each length before its string, and the three strings without lengths right after
     * their neighbours, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ucIccAidLen);
        dest.writeString(aucIccAID);
        dest.writeInt(ucAppLabelLen);
        dest.writeString(aucAppLabel);
        dest.writeInt(ucPreferNameLen);
        dest.writeString(aucPreferName);
        dest.writeInt(ucPriority);

        dest.writeInt(ucKernIDLen);
        dest.writeString(aucKernelID);

        dest.writeInt(ucTmAidLen);
        dest.writeString(aucTmAID);
        dest.writeString(aucIssCountryCode);
        dest.writeString(aucIssIDNum);


        dest.writeInt(ucReqKernIDLen);
        dest.writeString(aucReqKernelID);

        /* Extended Selection */
        dest.writeInt(ucExtendedSelLen);
        dest.writeString(aucExtendedSel);

        dest.writeString(aucReaderTTQ);
    }

    public static final Creator<CandList> CREATOR = new Creator<CandList>() {
        @Override
        public CandList createFromParcel(Parcel in) {
            return new CandList(in);
        }

        @Override
        public CandList[] newArray(int size) {
            return new CandList[size];
        }
    };

}
