/*
 * Unit tests of EmvPse, which parses card answer hex into tag lists and builds command APDUs from
 * them. getDataTags flattens nested templates into the list it is given. The other methods read
 * that list for AIDs, card data, AFL entries or the PDOL.
 */
package com.zalmerel.qhcorp.controller.impl;

import com.zalmerel.qhcorp.controller.api.ITag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EmvPseTest {

    private final EmvPse emvPse = new EmvPse();

    private static ITag tag(String name, String data) {
        // The length in bytes is half the number of hex digits.
        return new EmvTag(name, 0, data.length() / 2, data, null);
    }

    @Test
    public void nestedTemplatesAreFlattenedAndOnlyAnsweredDataIsParsed() {
        // PPSE FCI: 6F { 84 "2PAY.SYS.DDF01", A5 { BF0C { 61 { 4F aid } } } } 9000
        List<ITag> tags = new ArrayList<>();
        emvPse.getDataTags("6F20840E325041592E5359532E4444463031A50EBF0C0B61094F07A00000000310109000", tags);
        assertTrue(emvPse.isPseCompliant(tags));
        assertEquals(Collections.singletonList("A0000000031010"), emvPse.getAidsFromData(tags));
        ITag directory = tags.stream().filter(t -> t.getTag().equals("BF0C")).findFirst().get();
        // BF0C's length byte 0B gives 11, the byte count of its content.
        assertEquals(11, directory.getLength());

        List<ITag> notFound = new ArrayList<>();
        // A bare status word with no data adds no tags.
        emvPse.getDataTags("6A82", notFound);
        assertTrue(notFound.isEmpty());
    }

    @Test
    public void longRecordTakesItsLengthFromTheNextBytes() {
        // 70 { 5A pan, 5F24 expiry, 9F46 certificate of 128 bytes }: 148 bytes, length 81 94
        String certificate = new String(new char[256]).replace('\0', 'A');
        List<ITag> tags = new ArrayList<>();
        // 81 says the length is in the next byte, 94, which is 148. 5A is 2+8 bytes, 5F24 is 3+3,
        // and 9F46 is 2 tag, 2 length and 128 data bytes, so 10+6+132 = 148.
        emvPse.getDataTags("708194" + "5A084111111111111111" + "5F2403281231" + "9F468180" + certificate + "9000", tags);
        assertEquals("4111111111111111D281231|", emvPse.getCardInfoFromData(tags));
    }

    @Test
    public void aflEntriesGiveTheRecordsToRead() {
        // GPO format 1: AIP 1800, then two AFL entries
        List<String> afls = emvPse.getAFLsFromData(Collections.singletonList(tag("80", "180010010300F00A0A01")));
        assertEquals(Arrays.asList("10010300", "F00A0A01"), afls);
        // The SFI is the AFL's first byte shifted right by three: 0x10 >> 3 = 2, and 0xF0 >> 3 =
        // 30 = 1E.
        assertEquals("02", emvPse.getSfiFromAFL("10010300"));
        assertFalse(emvPse.hasAuthenticationAFL("10010300"));
        // SFI 30 has the top bit of the AFL byte set
        assertEquals("1E", emvPse.getSfiFromAFL("F00A0A01"));
        assertTrue(emvPse.hasAuthenticationAFL("F00A0A01"));
        // READ RECORD: P1 the record, P2 the SFI shifted left by three with 100b
        assertEquals("00B2031400", emvPse.getReadApdu("03", "02", null));
        assertEquals("00B20AF400", emvPse.getReadApdu("0A", "1E", null));
        assertEquals("00B2030C1A", emvPse.getReadApdu("03", "01", emvPse.getRecordLength("6C1A")));
        // Format 2 (tag 94) only when tag 80 gave none
        assertEquals(Collections.singletonList("08010100"),
                emvPse.getAFLsFromData(Arrays.asList(tag("77", "82021800940408010100"), tag("94", "08010100"))));
    }

    @Test
    public void gpoDataFollowsThePdol() {
        // 9F66 (4), 9F02 (6), 9F37 (4), DF69 (1)
        String gpo = emvPse.getGpoForPdolApdu(Collections.singletonList(tag("9F38", "9F66049F02069F3704DF6901")));
        // Lc 11 is 17 bytes: tag 83, length 0F, then the 15 data bytes (4+6+4+1 in PDOL order),
        // and a trailing Le 00.
        assertEquals("80A80000118" + "30F" + "F0204000" + "000000000000" + "00000000" + "00" + "00", gpo);
        // The generic GPO sends an empty 83 template: Lc 02, then 83 00, then Le 00.
        assertEquals("80A80000028300", emvPse.getGenericGpoApdu());
    }
}
