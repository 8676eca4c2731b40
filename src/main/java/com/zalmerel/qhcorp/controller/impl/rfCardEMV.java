/*
 * Reads card details from a contactless EMV card over the AidlRFCard device, exchanging APDUs that
 * EmvPse builds and parses. A caller opens the device with openDev, refreshes presence with
 * isCardPresent, runs startProcessingCard, then calls disconnectAndClose; sendReset only acts when
 * the open and present flags are already set. startProcessingCard walks the chain: reset, PSE
 * read, AID list, select, GPO, then record reads. Each reply passes to the next step as a hex
 * string. The public track helpers split a track string on its D and | separators.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.os.RemoteException;

import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.ITag;

import java.util.ArrayList;
import java.util.List;

public class rfCardEMV {
    IApplicationController applicationController;
    /**
     * Set only from open()'s result in openDev and cleared in disconnectAndClose; isCardPresent
     * and sendReset do nothing while it is false.
     */
    private boolean isOpen;
    /**
     * Cached presence, refreshed only by isCardPresent(). sendReset reads this cached value, so
     * isCardPresent() must run before startProcessingCard or the reset is not sent.
     */
    private  boolean isCardPresent;
    private boolean isReady;

    /**
     * True for the length of a startProcessingCard run; a call made while it is set does no card
     * I/O and returns null.
     */
    private  boolean isProcessing;

    private final AidlRFCard rfCardDev;

    private final EmvPse emvPse;

    public rfCardEMV( AidlRFCard rfDev, IApplicationController appController) {
        this.rfCardDev = rfDev;
        this.emvPse = new EmvPse();
        this.isOpen = false;
        this.isCardPresent = false;
        this.isReady = false;
        this.isProcessing = false;
        this.applicationController = appController;
    }
    /**
     * Takes the four characters after the first D as YYMM and swaps them to MMYY. For
     * 1234567890123456D2512101 the slice is 2512, giving 1225.
     */
    public String getCardExpiry(String track ) {
        int ind = track.indexOf("D");
        String info = track.substring(ind + 1, ind + 5);
        String month = info.substring(2, 4);
        String year = info.substring(0, 2);
        return month + year;
    }
    /**
     * Everything before the first D. With no D, indexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public String getCardNumber(String track) {
        return track.substring(0, track.indexOf("D"));
    }

    /**
     * Decodes the hex text after the first | as ASCII. With no |, indexOf + 1 is 0 and the whole
     * track is decoded.
     */
    public String getCardHolder(String track) {
        return HexUtil.hexToAscii(track.substring(track.indexOf("|") + 1));
    }

    public void openDev(){
        try {
            this.isOpen = this.rfCardDev.open();
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the device on every call while open and stores the answer in the isCardPresent field; a
     * RemoteException counts as absent. When the device is not open it returns false and leaves
     * the field as it was.
     */
    public  boolean isCardPresent(){
        if(this.isOpen){
            try {
                this.isCardPresent = this.rfCardDev.isExist();
            }catch (RemoteException e){
                e.printStackTrace();
                this.isCardPresent = false;
            }
            return isCardPresent;
        }
        return false;
    }



    /**
     * Resets the card using the card type the device reports, and marks it ready when the reset
     * reply has any bytes. Nothing is sent when the device is not open or the cached presence flag
     * is false.
     */
    private void sendReset() throws  RemoteException{
        if (isOpen && isCardPresent) {
            byte[] data = this.rfCardDev.reset(rfCardDev.getCardType());
            this.isReady = (data == null || data.length == 0) ? false : true;
        }
    }

    /**
     * Sends the PSE select from getPseV2Apdu first and keeps its tags if there are any and
     * isPseCompliant accepts them; otherwise falls back to getPseV1Apdu. Returns null when neither
     * reply passes, which makes startProcessingCard use the known AID list instead.
     */
    private List<ITag> getPseData() throws  RemoteException{
        List<ITag> tags = new ArrayList<ITag>();

        byte[] APDU = HexUtil.hexStringToByte(this.emvPse.getPseV2Apdu());
        byte[] data = this.rfCardDev.apduComm(APDU);
        String response = HexUtil.bcd2str(data);

        this.emvPse.getDataTags(response, tags);
        if (tags.size() > 0 && this.emvPse.isPseCompliant(tags)) {
            return tags;
        }
        APDU = HexUtil.hexStringToByte(this.emvPse.getPseV1Apdu());
        data = this.rfCardDev.apduComm(APDU);

        response = HexUtil.bcd2str(data);
        // The second reply's tags are appended to the same list, so this check sees the tags of
        // both replies.
        this.emvPse.getDataTags(response, tags);
        if (tags.size() <= 0 || !this.emvPse.isPseCompliant(tags)) {
            return null;
        }
        return tags;
    }

    /**
     * Returns AIDs straight from the PSE tags when present. Otherwise it reads record 01 of the
     * SFI named in them. If that reply has no AIDs, it re-reads the record with the length
     * getRecordLength takes from the reply. Throws RemoteException when no read yields an AID;
     * startProcessingCard catches it and ends the run with null without trying the known list.
     */
    private List<String> getAidFromPse(List<ITag> tags) throws RemoteException {

        if (this.emvPse.hasAidInData(tags)) {
            return this.emvPse.getAidsFromData(tags);
        }
        String sfi = this.emvPse.getSfiForAid(tags);

        byte[] APDU = HexUtil.hexStringToByte(this.emvPse.getReadApdu("01", sfi, null));
        byte[] data = this.rfCardDev.apduComm(APDU);

        String response = HexUtil.bcd2str(data);
        List<ITag> tags2 = new ArrayList<>();
        this.emvPse.getDataTags(response, tags2);
        if (this.emvPse.hasAidInData(tags2)) {
            return this.emvPse.getAidsFromData(tags2);
        }
        String recordLength = this.emvPse.getRecordLength(response);
        if (recordLength == null) {
            throw new RemoteException("AID not found");
        }
        APDU = HexUtil.hexStringToByte(this.emvPse.getReadApdu("01", sfi, recordLength));
        data = this.rfCardDev.apduComm(APDU);

        response = HexUtil.bcd2str(data);
        List<ITag> tags3 = new ArrayList<>();
        this.emvPse.getDataTags(response, tags3);
        if (this.emvPse.hasAidInData(tags3)) {
            return this.emvPse.getAidsFromData(tags3);
        }
        throw new RemoteException("AID not found");
    }

    /**
     * Sends the select for the given AID and returns the raw reply as a hex string, unparsed, for
     * readGpo and getAidFromList to decode.
     */
    private String selectAid(String AID)throws RemoteException{
        byte[] APDU = HexUtil.hexStringToByte(this.emvPse.getSelectApdu(AID));
        byte[] data = this.rfCardDev.apduComm(APDU);

        return HexUtil.bcd2str(data);
    }

    /**
     * Builds the GPO command from the PDOL when the select reply carries one, else uses the
     * generic command; the reply goes back as hex for getCardInfo.
     */
    private String readGpo(String response)throws RemoteException{
        List<ITag> tags = new ArrayList<ITag>();
        this.emvPse.getDataTags(response, tags);
        byte[] APDU;
        if (this.emvPse.hasPdol(tags)) {
            String gpoApdu = this.emvPse.getGpoForPdolApdu(tags);

            APDU = HexUtil.hexStringToByte(gpoApdu);
        } else {
            String gpoApdu = this.emvPse.getGenericGpoApdu();
            APDU = HexUtil.hexStringToByte(gpoApdu);
        }
        byte[] result = this.rfCardDev.apduComm(APDU);


        return HexUtil.bcd2str(result);
    }

    /**
     * Reads every record range listed by the AFLs in the GPO reply and returns the first card info
     * EmvPse finds in a record. An AFL with first 01 and last 03 reads records 1, 2 and 3. Each
     * record is read without a length, then re-read when getRecordLength returns one. When no
     * record yields info, the tags of the original GPO reply are checked; tags was parsed before
     * response was overwritten.
     */
    private String getCardInfo(String response) throws RemoteException {
        List<ITag> tags = new ArrayList<>();
        this.emvPse.getDataTags(response, tags);
        List<String> aFLs = this.emvPse.getAFLsFromData(tags);
        if (aFLs.size() > 0) {
            for (String afl : aFLs) {
                byte[] APDU;

                String sfiFromAFL = this.emvPse.getSfiFromAFL(afl);
                String firstRecord = this.emvPse.getFirstRecordAFL(afl);
                String lastRecord = this.emvPse.getLastRecordAFL(afl);

                int firstRecordInt = Integer.parseInt(firstRecord, 16);
                int lastRecordInt = Integer.parseInt(lastRecord, 16);
                for (int i = firstRecordInt; i <= lastRecordInt; i++) {
                    // The check depends only on afl, so an entry it rejects has none of its
                    // records read.
                    if (!this.emvPse.hasAuthenticationAFL(afl)) {
                        String readApdu = this.emvPse.getReadApdu(HexUtil.int2HexString(i), sfiFromAFL, null);
                        APDU = HexUtil.hexStringToByte(readApdu);

                        byte[] data;
                        data = this.rfCardDev.apduComm(APDU);
                        response = HexUtil.bcd2str(data);
                        String recordLength = this.emvPse.getRecordLength(response);
                        if (recordLength != null) {
                            APDU = HexUtil.hexStringToByte(this.emvPse.getReadApdu(HexUtil.int2HexString(i), sfiFromAFL, recordLength));

                            data = this.rfCardDev.apduComm(APDU);
                            response = HexUtil.bcd2str(data);
                        }
                        List<ITag> tags2 = new ArrayList<>();
                        this.emvPse.getDataTags(response, tags2);
                        String cardInfoFromData = this.emvPse.getCardInfoFromData(tags2);
                        if (cardInfoFromData != null) {
                            return cardInfoFromData;
                        }
                    }
                }


            }
        }
        return this.emvPse.getCardInfoFromData(tags);
    }



    /**
     * Flags are cleared before halt and close, so the object counts as closed even if a call
     * fails. A RemoteException from halt also skips close.
     */
    public void disconnectAndClose(){
        if (this.isOpen) {
            this.isCardPresent = false;
            this.isReady = false;
            this.isOpen = false;
            try {
                this.rfCardDev.halt();
                this.rfCardDev.close();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isProcessing(){
        return this.isProcessing;
    }

    /**
     * Runs the full read once and returns card info, or null when already processing, on any
     * exception, or when no AID yields info. With no PSE data the AID comes from getAidFromList;
     * otherwise each PSE AID is tried in order until one gives non-null info.
     */
    public String  startProcessingCard() {

        String cardInfo = null;
        if(!this.isProcessing){
            this.isProcessing = true;
            try {

                this.sendReset();//Connect
                List<ITag> pseData = this.getPseData();
                List<String> aids = pseData == null ? new ArrayList<String>() : this.getAidFromPse(pseData);

                String aidResponse="";
                String gpoResponse="";

                if (aids.isEmpty()) {
                    String aid = this.getAidFromList();

                    aidResponse = this.selectAid(aid);
                    gpoResponse = this.readGpo(aidResponse);
                    cardInfo = this.getCardInfo(gpoResponse);
                } else {
                    for (String aid : aids) {
                        aidResponse = this.selectAid(aid);
                        gpoResponse = this.readGpo(aidResponse);
                        cardInfo = this.getCardInfo(gpoResponse);

                        if(cardInfo !=null ) {
                            // Cleared here because this early return skips the reset at the end.
                            this.isProcessing = false;
                            return cardInfo;
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.isProcessing = false;
        return cardInfo;
    }

    /**
     * Returns the first known AID whose select reply contains tag 84. Returns null as soon as the
     * card is gone or the list runs out. A RemoteException on one AID moves on to the next.
     */
    private String getAidFromList() {
        for (String aid : this.emvPse.getAidKnownList()) {
            try {
                List<ITag> tags = new ArrayList<>();
                boolean isCorrectTag = false;
                // Presence is asked of the device directly rather than through the cached flag, so
                // a card removed mid-scan ends the loop.
                if (this.rfCardDev.isExist()) {
                    String response = this.selectAid(aid);
                    this.emvPse.getDataTags(response, tags);
                    // Scans every tag without breaking; one 84 anywhere in the reply is enough.
                    for (ITag t : tags) {
                        if (t.getTag().equals("84")) {
                            isCorrectTag = true;
                        }
                    }
                    if (isCorrectTag) {
                        return aid;
                    }
                } else {
                    return null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
