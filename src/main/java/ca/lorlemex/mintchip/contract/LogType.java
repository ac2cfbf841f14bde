package ca.lorlemex.mintchip.contract;

/**
 * This class defines the possible values that can be used to dictate the type of log record.
 */
public final class LogType {
	/**
	 * Constructor.
	 * 
	 * This is private to ensure only the defined instances can be used.
	 * 
	 * @param logType code used to identify the type of log
	 */
	private LogType (int logType) {
		// Only 0 and 1 are allowed, and because the constructor is private, CREDIT and DEBIT are
		// the only instances.
		if ((logType < 0) || (logType > 1)) {
			throw new IllegalArgumentException ("logType argument is out of range.");
		}
		mType = logType;
	}
	
	/**
	 * Get the type.
	 * 
	 * @return associated integer representing this type
	 */
	public int getValue() {
		return mType;
	}
	
	private int mType;
	
	/**
	 * This field indicates the type is a credit log record
	 */
	public static final LogType CREDIT = new LogType (0);
	/**
	 * This field indicates the type is a debit log record
	 */
	public static final LogType DEBIT = new LogType (1);
	
	
	/**
	 * Compare this object to another.
	 * 
	 * @return true only if the two objects are both of type LogType and their mType fields are equal
	 */
	public boolean equals(Object that) {
    	// Compares by type value; with only two instances this agrees with identity.
    	if ( this == that ) return true;
    	if ( !(that instanceof LogType)) return false;
    	LogType logType = (LogType)that;
    	
    	if (this.mType == logType.mType) {
    		return true;
    	}
    	
		return false;
	}
	
	/**
	 * Get the string representation of the object
	 * 
	 * @return the string name of the type (e.g. "CREDIT")
	 */
	public String toString() {
		switch(getValue()) {
		case 0: { return "CREDIT"; }
		case 1: { return "DEBIT"; }
		// Unreachable, as the constructor accepts only 0 and 1.
		default:
			return "(?)";
		}
	}
}
