/*
 * Builds EMV command APDUs as hex strings and reads values out of a card's answers. getDataTags
 * parses an answer into the ITag list it is given, and the other query methods work on such a
 * list. The AFL helpers split one Application File Locator entry into its SFI and its first and
 * last records.
 */
package com.zalmerel.qhcorp.controller.api;

import java.util.List;

/**
 * Builds the EMV commands and reads the card answers.
 */
public interface IEmvPse {
    String getPseV1Apdu();

    String getPseV2Apdu();

    String getSelectApdu(String aid);

    String getReadApdu(String record, String sfi, String len);

    String getGenericGpoApdu();

    String getGpoForPdolApdu(List<ITag> tags);

    boolean isPseCompliant(List<ITag> tags);

    boolean hasAidInData(List<ITag> tags);

    boolean hasPdol(List<ITag> tags);

    void getDataTags(String data, List<ITag> tags);

    String getSfiForAid(List<ITag> tags);

    List<String> getAidsFromData(List<ITag> tags);

    List<String> getAFLsFromData(List<ITag> tags);

    String getCardInfoFromData(List<ITag> tags);

    String getCardInfoFromGpo(List<ITag> tags);

    String getRecordLength(String readResponse);

    List<String> getAidKnownList();

    String getSfiFromAFL(String afl);

    String getFirstRecordAFL(String afl);

    String getLastRecordAFL(String afl);

    boolean hasAuthenticationAFL(String afl);
}
