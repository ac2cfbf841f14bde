/*
 * Declares the two-way conversions between MintChip values and raw bytes. Each to method reads a
 * value from a byte array starting at the given offset. Most have a convert counterpart that
 * produces the bytes; toMintChipVersion only reads.
 */
package ca.lorlemex.mintchip.core;

import java.io.IOException;
import java.util.Calendar;

public interface IConverter {

    public String toMintChipId(byte[] data, int dataPosition) throws IOException;
    public byte[] convertMintChipId(String mintChipId);

    public String toMintChipVersion(byte[] data, int dataPosition);

    public Calendar toCalendar(byte[] data, int dataPosition) throws IOException;
    public byte[] convertCalendar(Calendar dateAndTime);

    public boolean toBoolean(byte[] data, int dataPosition);
    public byte[] convertBoolean(boolean value);

    public int toInt(byte[] data, int dataPosition);
    public byte[] convertInt(int number);

    public int to3ByteInt(byte[] data, int dataPosition);
    public byte[] convert3ByteInt(int number);

    public int to2ByteInt(byte[] data, int dataPosition);
    public byte[] convert2ByteInt(int number);
}
