package ca.lorlemex.mintchip.contract;

/**
 * Exception that is thrown by the MintChip interface to indicate a MintChip error.
 */
public class MintChipException extends Exception {
	/**
	 * Constructor
	 * 
	 * @param message string description of the exception
	 */
	public MintChipException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * 
	 * @param message string description of the exception
	 * @param errorCode specific error information set by the smartcard
	 */
	public MintChipException(String message, int errorCode) {
		// Keeps the message, then records that a code was given, so a deliberate code of 0 can be
		// told apart from none.
		this(message);
		mErrorCode = errorCode;
		mErrorCodeSet = true;
	}
	
	/**
	 * Returns the error code set by the smartcard
	 * @return the error code
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Get a string representation
	 * 
	 * @return a string representation of this exception
	 */
	public String toString() {
		String exceptionText =  super.toString();
		// The code is appended in hex only when one was set; errorCode 255 prints as 0xff.
		if (mErrorCodeSet) {
			exceptionText = exceptionText.concat("\nError Code: 0x").concat(Integer.toHexString(mErrorCode));
		}
		return exceptionText;
	}

	private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private boolean mErrorCodeSet = false;
}
