// Stand-in for the card a customer presents to the payment terminal (device SDK side, not served).
package com.obtatec.cloudpos.service;

/**
 * The card the run puts to one of the terminal's readers: inserted in the chip slot, tapped on
 * the contactless field or swiped through the magnetic reader. One card at a time.
 */
public class SimulatedCard {

    public enum Entry { CHIP, CONTACTLESS, SWIPE }

    private static volatile SimulatedCard current;

    private final Entry entry;
    private final String pan;
    private final String expiry;
    private final String holderName;

    private SimulatedCard(Entry entry, String pan, String expiry, String holderName) {
        this.entry = entry;
        this.pan = pan;
        this.expiry = expiry;
        this.holderName = holderName;
    }

    /**
     * expiry is YYMM, holderName "LAST/FIRST" as on the card.
     */
    public static void present(Entry entry, String pan, String expiry, String holderName) {
        current = new SimulatedCard(entry, pan, expiry, holderName);
    }

    public static void remove() {
        current = null;
    }

    /**
     * The card at that reader, or null.
     */
    public static SimulatedCard at(Entry entry) {
        SimulatedCard card = current;
        return card != null && card.entry == entry ? card : null;
    }

    public String getPan() {
        return pan;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolderName() {
        return holderName;
    }

    /**
     * Track 2 equivalent data as hex nibbles: PAN, separator D, YYMM, service code 201,
     * discretionary data, padded with F to whole bytes.
     */
    public String getTrack2() {
        String track2 = pan + "D" + expiry + "201" + "00000";
        return track2.length() % 2 == 0 ? track2 : track2 + "F";
    }

    /**
     * Track 1 (format B): B PAN ^ NAME ^ YYMM service code discretionary data.
     */
    public String getTrack1() {
        return "B" + pan + "^" + holderName + "^" + expiry + "201" + "0000000000";
    }

    /**
     * Payment application by card brand, from the PAN's first digits.
     */
    public String getAid() {
        if (pan.startsWith("34") || pan.startsWith("37")) {
            return "A00000002501";
        }
        if (pan.startsWith("5") || pan.startsWith("2")) {
            return "A0000000041010";
        }
        return "A0000000031010";
    }

    public String getAppLabel() {
        if (pan.startsWith("34") || pan.startsWith("37")) {
            return "AMERICAN EXPRESS";
        }
        if (pan.startsWith("5") || pan.startsWith("2")) {
            return "MASTERCARD";
        }
        return "VISA CREDIT";
    }
}
