package com.zalmerel.qhcorp.controller.impl;

import com.zalmerel.qhcorp.controller.api.IEmvPse;
import com.zalmerel.qhcorp.controller.api.ITag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds EMV command APDUs as uppercase hex strings and reads card data from a flat list of parsed
 * BER-TLV tags.
 */
public class EmvPse implements IEmvPse {

    @Override
    public String getPseV1Apdu() {
        return "00A404000E315041592E5359532E444446303100";
    }

    @Override
    public String getPseV2Apdu() {
        return "00A404000E325041592E5359532E444446303100";
    }

    /**
     * The Lc byte counts bytes, not hex characters: a 14-character aid "A0000000031010" gives Lc
     * 07, so the APDU is "00A4040007A0000000031010" plus Le "00".
     */
    @Override
    public String getSelectApdu(String aid) {
        return "00A40400"+
                HexUtil.int2HexString(aid.length() / 2)+
                aid + "00";
    }

    @Override
    public String getReadApdu(String record, String sfi, String len) {
        // A null len sends Le "00". A retry after status 6C passes the exact length from
        // getRecordLength instead.
        if (len != null) {
            return "00B2" + record + getSfiForReading(sfi) + len;
        }
        else {
            return "00B2" + record + getSfiForReading(sfi) +"00";
        }
    }

    @Override
    public String getGenericGpoApdu() {
        return "80A80000028300";
    }

    @Override
    public String getGpoForPdolApdu(List<ITag> tags) {

        LinkedHashMap<String, Integer> pdol = new LinkedHashMap<>();
        int totalLength = 0;

        for (ITag tag : tags) {

            if (tag.getTag().equals("9F38")) {

                String pdolData = tag.getTagData();

                // Each PDOL entry is a tag (two bytes when the first-byte test yields "1F", else
                // one byte) followed by a one-byte length, with no value. For example, "9F6604" is
                // tag 9F66 with length 4.
                while (pdolData.length() > 0) {

                    String stringResult = HexUtil.hexStringAnd(pdolData.substring(0, 2), "1F");
                    if (stringResult.equals("1F")) {
                        int length = Integer.parseInt(pdolData.substring(4, 6), 16);
                        totalLength += length;

                        // Keys keep PDOL order, which the data field must follow. A repeated tag
                        // keeps its first position but takes the later length.
                        pdol.put(pdolData.substring(0, 4), length);
                        pdolData = pdolData.substring(6);
                    }
                    else {
                        int length = Integer.parseInt(pdolData.substring(2, 4), 16);
                        totalLength += length;

                        pdol.put(pdolData.substring(0, 2), length);
                        pdolData = pdolData.substring(4);
                    }
                }

                StringBuilder gpoResult =  new StringBuilder("80A80000");

                // Lc covers the 83 template tag and its length byte as well as the data. A total
                // of 16 gives Lc 0x12.
                gpoResult.append(HexUtil.int2HexString(totalLength + 2));

                gpoResult.append("83");
                gpoResult.append(HexUtil.int2HexString(totalLength));

                for (Map.Entry<String, Integer> entry : pdol.entrySet()) {
                    String key = entry.getKey();
                    Integer length = entry.getValue();

                    // 9F66 always gets this fixed 4-byte value. Every other requested element is
                    // zero-filled to its requested length.
                    if (key.equals("9F66")) {
                        gpoResult.append("F0204000");
                    }
                    else {
                        for (int i = 0; i < length; i++) {
                            gpoResult.append("00");
                        }
                    }
                }

                // Trailing Le byte.
                gpoResult.append("00");

                return String.valueOf(gpoResult);
            }
        }

        return null;
    }

    @Override
    public boolean isPseCompliant(List<ITag> tags) {
        // Only the first 84 tag decides the result.
        for (ITag tag : tags) {
            if (tag.getTag().equals("84")) {
                return tag.getTagData().equals("315041592E5359532E4444463031") ||
                        tag.getTagData().equals("325041592E5359532E4444463031");
            }
        }
        return false;
    }

    @Override
    public boolean hasAidInData(List<ITag> tags) {
        for (ITag tag : tags) {
            if (tag.getTag().equals("4F")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPdol(List<ITag> tags) {
        for (ITag tag : tags) {
            if (tag.getTag().equals("9F38")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void getDataTags(String data, List<ITag> tags) {

        int TAG_LENGTH;
        int TAG_METADATA_LENGTH;

        try {
            if (tags.size() == 0) {

                if (!data.endsWith("9000")) {
                    return;
                } else {
                    data = data.substring(0, data.length() - "9000".length());
                }
            }

            if (!data.isEmpty()) {
                // A first byte whose low five bits are all set means a two-byte tag. A length byte
                // 81 or 82 says that the length is in the next one or two bytes.
                String stringResult = HexUtil.hexStringAnd(data.substring(0, 2), "1F").toUpperCase();

                if (stringResult.equals("1F")) {
                    TAG_LENGTH = 4;
                    TAG_METADATA_LENGTH = 6;
                }
                else {
                    TAG_LENGTH = 2;
                    TAG_METADATA_LENGTH = 4;
                }

                int length = Integer.parseInt(data.substring(TAG_LENGTH, TAG_METADATA_LENGTH), 16);
                if (length > 0x80) {
                    TAG_METADATA_LENGTH += (length - 0x80) * 2;
                    length = Integer.parseInt(data.substring(TAG_LENGTH + 2, TAG_METADATA_LENGTH), 16);
                }
                String tagData = data.substring(TAG_METADATA_LENGTH, (length * 2 + TAG_METADATA_LENGTH));

                String firstTag = data.substring(0, (length * 2 + TAG_METADATA_LENGTH));
                tags.add(new EmvTag(data.substring(0, TAG_LENGTH), 0, length, tagData, null));
                // Every value is parsed again as nested TLV, so constructed templates are
                // flattened into the same list. Their children are added after their parent.
                getDataTags(tagData, tags);

                // Stops when this element reaches the end of data. Otherwise parsing continues
                // with the sibling that follows it.
                if (data.length() > firstTag.length()) {
                    getDataTags(data.substring(tagData.length() + TAG_METADATA_LENGTH), tags);
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public String getSfiForAid(List<ITag> tags) {
        for (ITag tag : tags) {
            if (tag.getTag().equals("88")) {
                return tag.getTagData();
            }
        }
        return null;
    }

    @Override
    public List<String> getAidsFromData(List<ITag> tags) {
        List<String> aids = new ArrayList<>();

        for (ITag tag : tags) {
            if (tag.getTag().equals("4F")) {
                aids.add(tag.getTagData());
            }
        }

        return aids;
    }

    /**
     * With format-1 GPO data (tag 80), the first 2 bytes are the AIP and the rest is AFL entries.
     * Tag 94 is used only when no AFL came from tag 80. Each AFL entry is 4 bytes (8 hex
     * characters), and a partial trailing entry is dropped.
     */
    @Override
    public List<String> getAFLsFromData(List<ITag> tags) {
        List<String> aflList = new ArrayList<>();

        for (ITag tag : tags) {
            if (tag.getTag().equals("80")) {

                int AFL_LENGTH = 8;
                int AIP_LENGTH = 4;

                String AFLs = tag.getTagData().substring(AIP_LENGTH);

                int AflCount = AFLs.length() / AFL_LENGTH;

                for (int i = 0; i < AflCount; i++) {
                    aflList.add(AFLs.substring((i * AFL_LENGTH), (i * AFL_LENGTH) + AFL_LENGTH));
                }
            }
        }

        if (aflList.isEmpty()) {
            for (ITag tag : tags) {
                if (tag.getTag().equals("94")) {

                    int AFL_LENGTH = 8;

                    String AFLs = tag.getTagData();

                    int AflCount = AFLs.length() / AFL_LENGTH;

                    for (int i = 0; i < AflCount; i++) {
                        aflList.add(AFLs.substring((i * AFL_LENGTH), (i * AFL_LENGTH) + AFL_LENGTH));
                    }
                }
            }
        }

        return aflList;
    }

    @Override
    public String getCardInfoFromData(List<ITag> tags) {

        StringBuilder cardInfo = null;
        String cardNumber = null;
        String cardExpiry = null;
        String cardHolder = null;

        for (ITag tag : tags) {
            if (tag.getTag().equals("57")) {
                cardInfo = new StringBuilder(tag.getTagData()).append("|");
            }

            if (tag.getTag().equals("5F20")) {
                cardHolder = tag.getTagData();
            }

            if (tag.getTag().equals("5A")) {
                cardNumber = tag.getTagData() + "D";
            }

            if (tag.getTag().equals("5F24")) {
                cardExpiry = tag.getTagData() + "|";
            }
        }

        if (cardInfo != null) {

            if (cardHolder != null) {
                return cardInfo.toString() + cardHolder;
            }
            else {
                return cardInfo.toString();
            }
        }

        else if ((cardNumber != null) && (cardExpiry != null)) {

            if (cardHolder != null) {
                return cardNumber + cardExpiry + cardHolder;
            }
            else {
                return cardNumber + cardExpiry;
            }
        }

        return null;
    }

    @Deprecated
    @Override
    public String getCardInfoFromGpo(List<ITag> tags) {

        StringBuilder cardInfo = null;

        for (ITag tag : tags) {
            if (tag.getTag().equals("57")) {
                cardInfo = new StringBuilder(tag.getTagData()).append("|");
            }

            if (tag.getTag().equals("5F20")) {
                if (cardInfo != null) {
                    cardInfo.append(tag.getTagData());
                }
            }
        }

        if (cardInfo != null) {
            return cardInfo.toString();
        }

        return null;
    }

    @Override
    public String getRecordLength(String readResponse) {
        // Status 6C carries the correct Le in its second byte. The remainder of the string is
        // returned for use as len in getReadApdu.
        if (readResponse.startsWith("6C")) {
            return readResponse.substring(2);
        }
        return null;
    }

    @Override
    public List<String> getAidKnownList() {

        List<String> knownAids = new ArrayList<>();

        knownAids.add("A0000000031010");
        knownAids.add("A0000000032010");
        knownAids.add("A0000000032020");
        knownAids.add("A0000000041010");
        knownAids.add("A0000000042010");
        knownAids.add("A0000000049999");
        knownAids.add("A0000000043060");
        knownAids.add("A0000000046000");
        knownAids.add("A0000000050001");
        knownAids.add("A00000002501");
        knownAids.add("A0000000651010");
        knownAids.add("A0000001523010");
        knownAids.add("A0000002771010");
        knownAids.add("A0000003241010");
        knownAids.add("A000000333010101");
        knownAids.add("A000000333010102");
        knownAids.add("A000000333010103");
        knownAids.add("A000000333010106");
        knownAids.add("A0000005241010");

        return knownAids;
    }

    /**
     * Read Record P2 is the SFI shifted left by three with bit 3 set. For example, SFI "01" gives
     * 0x0C, returned as "0C".
     */
    private String getSfiForReading(String SFI){
        byte[] pseData = HexUtil.hexStringToByte(SFI);
        String dataReturned = Integer.toHexString((pseData[0] << 3 | 4) & 0xFF).toUpperCase();

        if (dataReturned.length() == 1) {
            return "0" + dataReturned;
        }
        return dataReturned;
    }

    @Override
    public String getSfiFromAFL(String afl) {

        // The SFI is the top five bits of the first AFL byte. For example, "18" gives 0x18 >> 3 =
        // 3, returned as "03".
        String sfi = afl.substring(0, 2);
        String sfi1 = Integer.toHexString((HexUtil.hexStringToByte(sfi)[0] & 0xFF) >> 3).toUpperCase();

        if (sfi1.length() == 1) {
            return "0" + sfi1;
        }
        return sfi1;
    }

    @Override
    public String getFirstRecordAFL(String afl) {
        return afl.substring(2, 4);
    }

    @Override
    public String getLastRecordAFL(String afl) {
        return afl.substring(4, 6);
    }

    @Override
    public boolean hasAuthenticationAFL(String afl) {
        // The fourth AFL byte counts the records used for offline data authentication. Only
        // exactly "01" returns true.
        return afl.startsWith("01", 6);
    }
}
