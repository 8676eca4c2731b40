/*
 * Writes an EmvCapk to a Parcel and reads it back through CREATOR, then compares every field of
 * the copy with the one written.
 */
package com.obtatec.cloudpos.aidl.emv.level2;

import android.os.Parcel;

import com.obtatec.cloudpos.struct.BytesUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EmvCapkTest {

    @Test
    public void parcelRoundTrip() {
        // A 176-byte modulus, so the restored length can be checked against the array size.
        byte[] modulus = new byte[176];
        Arrays.fill(modulus, (byte) 0xA5);
        EmvCapk capk = new EmvCapk(BytesUtil.hexString2Bytes("A000000003"), 0x92, 1, 1, modulus,
                new byte[]{0x03}, BytesUtil.hexString2Bytes("291231"), new byte[20]);

        Parcel parcel = Parcel.obtain();
        capk.writeToParcel(parcel, 0);
        // The position is rewound after writing; otherwise CREATOR would read from the end.
        parcel.setDataPosition(0);
        EmvCapk copy = EmvCapk.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool once the copy has been read out of it.
        parcel.recycle();

        assertArrayEquals(capk.getRID(), copy.getRID());
        assertEquals(0x92, copy.getKeyID());
        assertEquals(1, copy.getHashInd());
        assertEquals(1, copy.getArithInd());
        // The constructor takes no lengths, so 176 and the exponent's length of 1 must come from
        // the array sizes.
        assertEquals(176, copy.getModulLen());
        assertArrayEquals(modulus, copy.getModul());
        assertEquals(1, copy.getExponentLen());
        assertArrayEquals(new byte[]{0x03}, copy.getExponent());
        assertArrayEquals(capk.getExpDate(), copy.getExpDate());
        assertArrayEquals(capk.getCheckSum(), copy.getCheckSum());
    }
}
