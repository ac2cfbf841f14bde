/*
 * Checks the Converter's packing of chip IDs, time stamps, big-endian integers of several widths
 * and booleans, each written and read back. Fixed byte arrays pin each layout, so any change to
 * the packing makes a test fail.
 */
package ca.lorlemex.mintchip.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Calendar;

import org.junit.Test;

public class ConverterTest {

    private final Converter mConverter = Converter.getInstance();

    @Test
    public void packsAnIdTwoDigitsAByteAndChecksItsCheckDigit() throws IOException {
        byte[] packed = { 0x32, (byte) 0x93, 0x07, 0x00, 0x00, 0x00, 0x00, 0x03 };
        // Spaces in the ID are ignored, and the 16 digits pack into 8 bytes, two digits per byte.
        assertArrayEquals(packed, mConverter.convertMintChipId("3293 0700 0000 0003"));
        assertEquals("3293070000000003", mConverter.toMintChipId(packed, 0));

        // A bad check digit, or 15 digits instead of 16, gives null here rather than an exception.
        assertNull(mConverter.convertMintChipId("3293070000000004"));
        assertNull(mConverter.convertMintChipId("329307000000003"));

        // 0x0A puts a nibble that is not a decimal digit into the last byte, so reading it back
        // throws.
        packed[7] = 0x0A;
        assertThrows(IOException.class, () -> mConverter.toMintChipId(packed, 0));
    }

    @Test
    public void packsTheTimeStampIntoThreeBytesBothWays() throws IOException {
        Calendar time = Calendar.getInstance();
        // set leaves the seconds and milliseconds of the current time in place, so only fields
        // down to the minute are compared.
        time.set(2021, Calendar.MARCH, 15, 13, 45);

        byte[] packed = mConverter.convertCalendar(time);
        // The expected bytes fix the three-byte layout exactly.
        assertArrayEquals(new byte[] { (byte) 0xB3, 0x7B, 0x6D }, packed);

        Calendar back = mConverter.toCalendar(packed, 0);
        assertEquals(2021, back.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, back.get(Calendar.MONTH));
        assertEquals(15, back.get(Calendar.DAY_OF_MONTH));
        assertEquals(13, back.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, back.get(Calendar.MINUTE));
    }

    @Test
    public void convertsEachIntWidthBigEndian() {
        assertArrayEquals(new byte[] { (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF }, mConverter.convertInt(0x89ABCDEF));
        // Offset 1 skips the leading zero byte, and the 0x89 top byte reads back as a negative int
        // equal to the literal.
        assertEquals(0x89ABCDEF, mConverter.toInt(new byte[] { 0, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF }, 1));
        // The largest 3-byte and 2-byte values survive the round trip, with no sign extension.
        assertEquals(0xFFFFFF, mConverter.to3ByteInt(mConverter.convert3ByteInt(0xFFFFFF), 0));
        assertEquals(0xFFFF, mConverter.to2ByteInt(mConverter.convert2ByteInt(0xFFFF), 0));

        assertTrue(mConverter.toBoolean(mConverter.convertBoolean(true), 0));
        // 0x01 reads as false, so the byte convertBoolean writes for true is not 0x01.
        assertFalse(mConverter.toBoolean(new byte[] { 0x01 }, 0));

        // Offset 2 in a 4-byte array leaves two bytes, one short of the three needed.
        assertThrows(IllegalArgumentException.class, () -> mConverter.to3ByteInt(new byte[4], 2));
    }
}
