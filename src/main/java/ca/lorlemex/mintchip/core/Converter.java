/*
 * Singleton that converts packed MintChip byte fields into Java values and back: 16-digit IDs
 * packed as two decimal digits per byte and checked by a modulo-ten checksum, nibble-pair
 * versions, 3-byte timestamps, 0xff/0x00 booleans and big-endian 2-, 3- and 4-byte integers. Each
 * to... reader first calls checkArguments, so a bad array or offset raises
 * IllegalArgumentException; each convert... writer returns a new array. toMintChipId validates
 * what it decodes by re-encoding it through isValidMintChipId and convertMintChipId.
 */
package ca.lorlemex.mintchip.core;

import java.io.IOException;
import java.util.Calendar;

/**
 * Class that provides conversion methods from MintChip data structures into typed values.
 */
final class Converter implements IConverter {
	
	/**
	 * Gets an instance of this class.
	 * 
	 * @return Converter instance
	 */
	static Converter getInstance() {
		// Never null, because the static initializer below creates the instance when the class
		// loads.
		return sInstance;
	}
	
	public String toMintChipId(byte[] data, int offset)
		throws IOException {
		
		checkArguments (data, offset, MINTCHIP_ID_LENGTH);
		
		StringBuffer idString = new StringBuffer();
		// A nibble above 9 appends two characters, so the string grows past 16 digits and fails
		// the check below.
		for (int i = offset; i < offset + MINTCHIP_ID_LENGTH; i++) {
			int highDigit = (data[i] & 0x000000f0) >> 4;
			int lowDigit = data[i] & 0x0000000f;
			idString.append(highDigit).append(lowDigit);
		}
		String result = idString.toString();
		
		// Test the ID
		if (!isValidMintChipId(result)) {
			throw new IOException("The input data does not contain a valid MintChip ID.");
		}
		return result;
	}
	
	public byte[] convertMintChipId(String mintChipId)
	{
		// Converts a MintChip ID string into a byte array of packed digits
		if (mintChipId == null) {
			return null;
		}
		String allowedCharacters = "0123456789";
		String cleanNumber = "";
		// Non-digit characters are dropped, so "3293 0700 0000 0001" reduces to 16 digits.
		for (int i = 0; i < mintChipId.length(); i++) {
			String character = mintChipId.substring(i, i+1);
			if (allowedCharacters.indexOf(character) >= 0) {
				cleanNumber = cleanNumber.concat(character);
			}
		}
		
		if (cleanNumber.length() != 16) {
			return null;
		}
		
		byte[] result = new byte[MINTCHIP_ID_LENGTH];
		int checksum = 0;
		
		// On odd (1-based) positions multiply by 2, and if > 9 subtract 9
		// Add resulting values together, if not % 10 = 0, not correct
		for (int i = 1; i <= 16; i++) {
			// Weight is 2 on odd positions and 1 on even ones; for example, a 7 in position 1
			// gives 14 - 9 = 5.
			int weight = 1 + (i % 2);
			int val = Integer.parseInt(cleanNumber.substring(i - 1, i));
			int product = (weight * val);
			
			if (product > 9) product = product - 9;
			checksum = checksum + product;
			
			// Positions 1 and 2 fill the high and low nibbles of byte 0, positions 3 and 4 fill
			// byte 1, and so on.
			if (i % 2 == 1) {
				result[(i - 1)/2] = (byte)(val << 4);
			} else {
				result[(i - 1)/2] |= (byte)val;
			}
		}
		
		if (checksum % 10 != 0) {
			return null;
		}

		return result;
	}
	
	/**
	 * Attempt to decode the MintChip "modulo ten" ID.
	 * 
	 * @param mintChipId string as shown on the MintChip, e.g. "3293 0700 0000 0001"
	 * @return true if the mintChipId is a valid ID, false otherwise
	 */
	boolean isValidMintChipId(String mintChipId)
	{
		// An ID is valid exactly when the conversion succeeds, meaning it has 16 digits and the
		// checksum is a multiple of 10.
		byte[] mintChipIdBytes = Converter.getInstance().convertMintChipId(mintChipId);
		if (mintChipIdBytes != null) {
			return true;
		}
		return false;
	}

	public String toMintChipVersion(byte[] data, int offset) {
		checkArguments(data, offset, 1);

		byte rawData = data[offset];

		// For example, 0x12 gives "1.2".
		int msn = (0x000000f0 & rawData) >> 4;
		int lsn = (0x0000000f & rawData);

		return new StringBuffer().append(msn).append(".").append(lsn).toString();
	}

	public Calendar toCalendar(byte[] data, int offset) throws IOException {
		checkArguments(data, offset, 3);
		
		byte byte0 = data[offset];
		byte byte1 = data[offset + 1];
		byte byte2 = data[offset + 2];
		
		// Layout is year-2010 (4 bits), month (4), day (5), hour (5), minute (6). The hour's top 3
		// bits end byte1 and its low 2 bits start byte2. For example, 5C 7C DE gives 2015, month
		// 12, day 15, hour 16|3 = 19, minute 30.
		int y = ((byte0 & 0xf0) >> 4) + 2010;
		int m = byte0 & 0x0f;
		int d = (byte1 & 0xf8) >> 3;
		
		int hourHighBits = (byte1 << 5) & 0xe0;

		int unsignedByte2 = byte2 & 0xff;

		int hr = (hourHighBits >> 3) | (unsignedByte2 >> 6);
		int mn = byte2 & 0x3f;
		
		// Seconds and milliseconds keep the current clock's values, and the default time zone
		// applies.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, y);
		cal.set(Calendar.MONTH, m - 1);
		cal.set(Calendar.DAY_OF_MONTH, d);
		cal.set(Calendar.HOUR_OF_DAY, hr);
		cal.set(Calendar.MINUTE, mn);
		
		return cal;
	}
	
	public byte[] convertCalendar(Calendar cal) {
		// Inverse of toCalendar; the year is masked to 4 bits, so only 2010 to 2025 round-trip.
		int y = cal.get(Calendar.YEAR) - 2010;
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int hr = cal.get(Calendar.HOUR_OF_DAY);
		int mn = cal.get(Calendar.MINUTE);
		byte byte0 = (byte)((y & 0xf) << 4);
		byte0 |= (byte)(m & 0xf);
		byte byte1 = (byte)((d & 0x1f) << 3);
		byte1 |= (byte)((hr & 0x1f) >> 2);
		byte byte2 = (byte)((hr & 0x03) << 6);
		byte2 |= (byte)(mn & 0x3f);
		
		byte[] retval = new byte[3];
		retval[0] = byte0;
		retval[1] = byte1;
		retval[2] = byte2;
		return retval;
	}

	public boolean toBoolean(byte[] data, int offset) {
		checkArguments(data, offset, 1);

		byte rawData = data[offset];
		// Only 0xff reads as true; every other byte reads as false.
		if (rawData == (byte)0xff) {
			return true;
		}

		return false;
	}

	public byte[] convertBoolean(boolean booleanValue) {
		return new byte[] { booleanValue?(byte)0xff:(byte)0x00 };
	}
	
	public int toInt(byte[] data, int offset) {
		checkArguments (data, offset, 4);
		
		// The sign-extended first byte is harmless, because shifting it by 24 discards its extra
		// bits; the result is a signed 32-bit value.
		int value =
			(data[offset] << 24) |
			((data[offset +1] & 0xff) << 16) |
			((data[offset +2] & 0xff) << 8) |
			(data[offset +3] & 0xff);
		return value;
	}
	
	public byte[] convertInt(int intValue) {
		return new byte[] {
			(byte)(intValue >> 24),
			(byte)(intValue >> 16),
			(byte)(intValue >> 8),
			(byte)(intValue),
		};
	}

	public int to3ByteInt(byte[] data, int offset) {
		checkArguments (data, offset, 3);
		
		// Unsigned result in the range 0 to 16777215; convert3ByteInt drops any higher byte.
		int amount =
			((data[offset ] & 0xff) << 16) |
			((data[offset +1] & 0xff) << 8) |
			(data[offset +2] & 0xff);
		return amount;
	}

	public byte[] convert3ByteInt(int intValue) {
		return new byte[] {
			(byte)(intValue >> 16),
			(byte)(intValue >> 8),
			(byte)(intValue),
		};
	}

	public int to2ByteInt(byte[] data, int offset) {
		checkArguments (data, offset, 2);
		
		int count =
			((data[offset] & 0xff) << 8) |
			(data[offset +1] & 0xff);
		return count;
	}

	public byte[] convert2ByteInt(int intValue) {
		return new byte[] {
			(byte)(intValue >> 8),
			(byte)(intValue),
		};
	}

	// Private methods
	
	private void checkArguments (byte[] data, int offset, int elementSize) {
		if (data == null) {
			throw new IllegalArgumentException ("data cannot be null.");
		}
		if (data.length == 0) {
			throw new IllegalArgumentException ("data cannot be empty.");
		}
		// Guarantees that elementSize bytes exist from offset to the end of data.
		if ((offset < 0) || (offset > data.length - elementSize)) {
			throw new IllegalArgumentException ("offset is out of range.");
		}
	}
	
	private static Converter sInstance;
	
	private static final int MINTCHIP_ID_LENGTH = 8;

	static 
	{
		sInstance = new Converter();
	}
}
