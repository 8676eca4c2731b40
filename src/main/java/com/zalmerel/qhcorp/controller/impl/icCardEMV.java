/*
 * Reads card data from an EMV chip card over AidlICCard by sending APDUs built and parsed by
 * EmvPse and HexUtil. Callers open the device with openDev, check isCardPresent (which also sets
 * the flag that sendReset needs), then call startProcessingCard and finally disconnectAndClose.
 * Processing resets the card, tries the payment system environment in two variants to list AIDs,
 * and otherwise probes a known AID list. Each AID is then selected, sent a GPO, and its AFL
 * records are read until card info is found. getCardNumber, getCardExpiry and getCardHolder split
 * that returned string.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.os.RemoteException;

import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.ITag;

import java.util.ArrayList;
import java.util.List;

public class icCardEMV {
    IApplicationController applicationController;

    private final AidlICCard icCardDev ;
    private final EmvPse emvPse;

    /**
     * isOpen is set by openDev, isCardPresent by isCardPresent(), isReady by sendReset, and
     * isProcessing brackets startProcessingCard.
     */
    private boolean isOpen;
    private boolean isCardPresent;
    private boolean isReady;
    private boolean isProcessing;

    public icCardEMV(AidlICCard icDev, IApplicationController controller) {
        icCardDev = icDev;
        emvPse = new EmvPse();
        isOpen = false;
        isCardPresent = false;
        isReady = false;
        isProcessing = false;
        applicationController = controller;
    }

    /**
     * Takes the four characters after the first "D" as YYMM and returns MMYY; for example
     * "...D2512..." gives expiry "2512" and returns "1225".
     */
    public String getCardExpiry(String str) {

        String expiry = str.substring(str.indexOf("D") + 1, str.indexOf("D") + 1 + 4);
        String mes = expiry.substring(2, expiry.length());
        String year = expiry.substring(0, 2);

        return mes + year;
    }

    public String getCardNumber(String str) {
        // Without a "D", indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        return str.substring(0, str.indexOf("D"));
    }

    public String getCardHolder(String str) {
        // Everything after the first "|" is passed to HexUtil.hexToAscii.
        return HexUtil.hexToAscii(str.substring(str.indexOf("|") + 1));
    }

    public void openDev() {
        try {
            // On RemoteException isOpen keeps its previous value.
            isOpen = icCardDev.open();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isCardPresent() {
        // A closed device reports false without querying; otherwise the cached flag is refreshed
        // from the card.
        if (isOpen) {
            try {
                isCardPresent = icCardDev.isExist();
            } catch (RemoteException e) {
                e.printStackTrace();
                isCardPresent = false;
            }

            return isCardPresent;
        }
        return false;
    }

    private void sendReset() throws RemoteException {
        // The reset is skipped unless isCardPresent() has already returned true since the device
        // was opened.
        if (isOpen && isCardPresent) {
            byte[] resp = icCardDev.reset((byte) 0);
            isReady = resp != null && resp.length != 0;
        }
    }

    private List<ITag> getPseData() throws RemoteException {
        List<ITag> tags = new ArrayList<>();
        String apdu;
        byte[] resp;
        String str;

        // The v2 PSE is tried first; the same tags list is reused for v1, so v1 tags are added
        // after any v2 tags rather than replacing them.
        apdu = emvPse.getPseV2Apdu();
        resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));
        str = HexUtil.bcd2str(resp);
        emvPse.getDataTags(str, tags);
        if (tags.size() > 0 && emvPse.isPseCompliant(tags)) {
            return tags;
        }

        apdu = emvPse.getPseV1Apdu();
        resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));
        str = HexUtil.bcd2str(resp);
        emvPse.getDataTags(str, tags);
        if (tags.size() > 0 && emvPse.isPseCompliant(tags)) {
            return tags;
        }
        return null;
    }

    private List<String> getAidFromPse(List<ITag> data) throws RemoteException {
        // Tries up to three sources: AIDs in the PSE data itself, record 1 of the PSE's SFI, and
        // that record read again with the length the first read reported.
        if (emvPse.hasAidInData(data)) {
            return emvPse.getAidsFromData(data);
        }

        String sfi = emvPse.getSfiForAid(data);
        String apdu = emvPse.getReadApdu("01", sfi, null);
        byte[] resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));
        String str = HexUtil.bcd2str(resp);

        List<ITag> tags = new ArrayList<>();
        emvPse.getDataTags(str, tags);

        if (emvPse.hasAidInData(tags)) {
            return emvPse.getAidsFromData(tags);
        }

        String lenHex = emvPse.getRecordLength(str);
        if (lenHex == null) {
            throw new RemoteException("AID not found");
        }

        //retry with len
        apdu = emvPse.getReadApdu("01", sfi, lenHex);
        resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));
        str = HexUtil.bcd2str(resp);

        tags = new ArrayList<>();
        emvPse.getDataTags(str, tags);

        if (emvPse.hasAidInData(tags)) {
            return emvPse.getAidsFromData(tags);
        }

        throw new RemoteException("AID not found");
    }

    private String selectAid(String dfName) throws RemoteException {
        String apdu = emvPse.getSelectApdu(dfName);
        byte[] resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));
        return HexUtil.bcd2str(resp);
    }

    private String readGpo(String gpo) throws RemoteException {
        List<ITag> tags = new ArrayList<>();
        emvPse.getDataTags(gpo, tags);
        String apdu;

        // The GPO command uses the select response's PDOL when present, otherwise a generic GPO.
        if (emvPse.hasPdol(tags)) {
            apdu = emvPse.getGpoForPdolApdu(tags);
        } else {
            apdu = emvPse.getGenericGpoApdu();
        }

        byte[] resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));
        return HexUtil.bcd2str(resp);
    }

    private String getCardInfo(String gpoResp) throws RemoteException {
        List<ITag> tags = new ArrayList<>();
        emvPse.getDataTags(gpoResp, tags);

        // For each AFL, its first and last record numbers are hex; for example "01" and "03" read
        // records 1, 2 and 3 of that SFI.
        List<String> afls = emvPse.getAFLsFromData(tags);
        if (afls.size() > 0) {
            for (String afl : afls) {
                String sfi = emvPse.getSfiFromAFL(afl);
                String firstRecord = emvPse.getFirstRecordAFL(afl);
                String lastRecord = emvPse.getLastRecordAFL(afl);

                int start = Integer.parseInt(firstRecord, 16);
                int end = Integer.parseInt(lastRecord, 16);
                for (int i = start; i <= end; i++) {
                    // The check depends only on the AFL, so an AFL flagged for authentication has
                    // all its records skipped.
                    if (emvPse.hasAuthenticationAFL(afl)) {
                        continue;
                    }

                    String apdu = emvPse.getReadApdu(HexUtil.int2HexString(i), sfi, null);
                    byte[] resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));

                    String recordLen = emvPse.getRecordLength(HexUtil.bcd2str(resp));
                    // A first read that reports a record length is repeated with that length, and
                    // only the second response is parsed.
                    if (recordLen != null) {
                        apdu = emvPse.getReadApdu(HexUtil.int2HexString(i), sfi, recordLen);
                        resp = icCardDev.apduComm(HexUtil.hexStringToByte(apdu));
                    }

                    List<ITag> recTags = new ArrayList<>();
                    emvPse.getDataTags(HexUtil.bcd2str(resp), recTags);
                    String cardInfo = emvPse.getCardInfoFromData(recTags);
                    if (cardInfo != null) {
                        return cardInfo;
                    }
                }
            }
        }

        // When no record yields card info, the GPO response tags themselves are searched.
        return emvPse.getCardInfoFromData(tags);
    }

    public void disconnectAndClose() {
        if (isOpen) {
            // Flags are cleared before halt and close, so the object counts as closed even if
            // those calls fail.
            isCardPresent = false;
            isReady = false;
            isOpen = false;
            try {
                icCardDev.halt();
                icCardDev.close();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isProcessing () {
        return isProcessing;
    }

    public String startProcessingCard() {
        String cardInfo = null;
        // A call made while isProcessing is true returns null and clears the flag, so the call
        // after that runs normally.
        if (isProcessing) {
            isProcessing = false;
            return cardInfo;
        }

        isProcessing = true;
        try{
            sendReset();
            List<ITag> pse = getPseData();
            // A missing PSE gives an empty AID list, which sends processing to the known-AID
            // fallback.
            List<String> aids = pse == null ? new ArrayList<String>() : getAidFromPse(pse);
            if (aids.isEmpty()) {
                String dfName = getAidFromList();
                String resp = selectAid(dfName);
                resp = readGpo(resp);
                cardInfo = getCardInfo(resp);
            } else {
                for (String aid : aids) {
                    String resp = selectAid(aid);
                    resp = readGpo(resp);
                    cardInfo = getCardInfo(resp);
                    if (cardInfo != null) {
                        isProcessing = false;
                        return cardInfo;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged; cardInfo keeps whatever value it last had, null if none was
            // assigned.
            e.printStackTrace();
        }

        isProcessing = false;
        return cardInfo;
    }

    /**
     * Returns the first known AID whose select response has tag "84". Stops with null as soon as
     * the card is gone. A remote error on one AID moves on to the next.
     */
    private String getAidFromList () {
        String resp;
        boolean selectOK = false;
        List<ITag> tags;
        for (String dfName : emvPse.getAidKnownList()) {
            try {
                tags = new ArrayList<>();
                // Presence is checked again before each select.
                if (icCardDev.isExist()) {
                    resp = selectAid(dfName);
                    emvPse.getDataTags(resp, tags);
                    for (ITag tag : tags) {
                        if (tag.getTag().equals("84")) {
                            selectOK = true;
                        }
                    }
                    if (selectOK) {
                        return dfName;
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
