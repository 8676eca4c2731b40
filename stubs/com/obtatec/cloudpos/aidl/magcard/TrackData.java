// Stand-in for the device SDK's swiped card data (com.obtatec.cloudpos.aidl.magcard.TrackData; outside code, not served).
package com.obtatec.cloudpos.aidl.magcard;

public class TrackData {

    private final String cardno;
    private final String expiryDate;
    private final String firstTrackData;

    public TrackData(String cardno, String expiryDate, String firstTrackData) {
        this.cardno = cardno;
        this.expiryDate = expiryDate;
        this.firstTrackData = firstTrackData;
    }

    public String getCardno() {
        return cardno;
    }

    /**
     * YYMM
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    public String getFirstTrackData() {
        return firstTrackData;
    }
}
