package ca.lorlemex.mintchip.core;

/**
 * Utility method for byte array operations.
 */
public final class ArrayUtility {
	/**
	 * Copies an array, specifying which region of the source array to copy.
	 * 
	 * @param source array to be copied (must not be null)
	 * @param sourceOffset offset into source array
	 * @param length elements to be copied
	 * @return new array with expected contents
	 */
	public static byte[] copyArray(byte[] source, int sourceOffset, int length) {
		if (source == null) {
			throw new IllegalArgumentException ("source cannot be null.");
		}
		
		// A zero length is allowed and yields an empty array; any range reaching past the end of
		// source is rejected before copying.
		if ((sourceOffset < 0) || (length < 0) || (sourceOffset + length > source.length)) {
			throw new IllegalArgumentException ("Invalid offset or length arguments.");			
		}
		
		// Returns a new array, so later changes to source do not affect it.
		byte[] retval = new byte[length];
		for (int i = 0; i < length; i++) {
			retval[i] = source[i + sourceOffset];
		}
		
		return retval;
	}
	
	/**
	 * Copies an array to another, specifying where the origin is in the source array and destination
	 * is in the destination array.
	 * 
	 * @param source array to be copied (must not be null)
	 * @param sourceOffset offset into source array
	 * @param length elements to be copied
	 * @param destination destination array where data goes (must not be null)
	 * @param destinationOffset offset into destination array for start of data
	 */
	public static void copyArray(byte[] source, int sourceOffset, int length,
		byte[] destination, int destinationOffset) {
		
		if (source == null) {
			throw new IllegalArgumentException ("source cannot be null.");
		}
		
		// Both ranges are checked before any byte is written, so a rejected call leaves
		// destination unchanged.
		if ((sourceOffset < 0) || (length < 0) || (sourceOffset + length > source.length)) {
			throw new IllegalArgumentException ("Invalid sourceOffset or length arguments.");			
		}
		
		if (destination == null) {
			throw new IllegalArgumentException ("destination cannot be null.");
		}
		
		if ((destinationOffset < 0) || (length < 0) || (destinationOffset + length > destination.length)) {
			throw new IllegalArgumentException ("Invalid destinationOffset or length arguments.");			
		}
		
		for (int i = 0; i < length; i++) {
			destination[i + destinationOffset] = source[i + sourceOffset];
		}
	}
	
	/**
	 * Copies an array to another at a specific offset.
	 * 
	 * @param source array to be copied (must not be null)
	 * @param destination destination array (must not be null)
	 * @param destinationOffset data offset in destination
	 */
	public static void copyArray(byte[] source, byte[] destination, int destinationOffset) {
		copyArray(source, 0, source.length, destination, destinationOffset);
	}
	
	/**
	 * Appends the second array to the first to make a new array.
	 * 
	 * @param head array to be inserted at the beginning (may be null)
	 * @param tail array to be appended at the end (must not be null)
	 * @return the new array
	 */
	public static byte[] appendArray (byte[] head, byte[] tail) {
		if (tail == null) {
			throw new IllegalArgumentException ("tail cannot be null.");
		}
		
		int lengthEnd = tail.length;
		int lengthStart = 0;
		// A null head counts as empty, which lets callers build a result by appending to null, as
		// AsnNode.getDerEncoding does.
		if (head != null) {
			lengthStart = head.length;
		}
		// The result is always a new array; neither input is modified.
		byte[] retval = new byte[lengthStart + lengthEnd];
		
		for (int i = 0; i < lengthStart; i++) {
			retval[i] = head[i];
		}
		
		for (int i = lengthStart; i < lengthStart + lengthEnd; i++) {
			retval[i] = tail[i - lengthStart];
		}
		
		return retval;
	}
}
