package ca.lorlemex.mintchip.contract;

/**
 * This class defines the possible values that can be used to specify the
 * currency used in MintChip transactions.
 */
public class CurrencyCode {

	/**
	 * Constructor.
	 * 
	 * @param currencyCode code used to identify the currency
	 */
	public CurrencyCode (int currencyCode) {
		// Accepts exactly the codes 0 to 8 used by the constants below; adding a currency means
		// widening this range and extending toString.
		if ((currencyCode < 0) || (currencyCode > 8)) {
			throw new IllegalArgumentException ("currencyCode argument is out of range.");
		}
		mCode = currencyCode;
	}
	
	/**
	 * Get the code integer.
	 * 
	 * @return associated integer representing this currency
	 */
	public int getValue() {
		return mCode;
	}
	
	/**
	 * The code is fixed at construction; there is no setter.
	 */
	private int mCode;
	
	/**
	 * This field indicates the currency is Swiss Francs
	 */
	public static final CurrencyCode CHF = new CurrencyCode (0);
	/**
	 * This field indicates the currency is Canadian Dollars
	 */
	public static final CurrencyCode CAD = new CurrencyCode (1);
	/**
	 * This field indicates the currency is US Dollars
	 */
	public static final CurrencyCode USD = new CurrencyCode (2);
	/**
	 * This field indicates the currency is Euros
	 */
	public static final CurrencyCode EUR = new CurrencyCode (3);
	/**
	 * This field indicates the currency is Pounds Sterling
	 */
	public static final CurrencyCode GBP = new CurrencyCode (4);
	/**
	 * This field indicates the currency is Japanese Yen
	 */
	public static final CurrencyCode JPY = new CurrencyCode (5);
	/**
	 * This field indicates the currency is Australian Dollars
	 */
	public static final CurrencyCode AUD = new CurrencyCode (6);
	/**
	 * This field indicates the currency is Indian Rupees
	 */
	public static final CurrencyCode INR = new CurrencyCode (7);
	/**
	 * This field indicates the currency is Russian Rubles
	 */
	public static final CurrencyCode RUB = new CurrencyCode (8);
	
	
	/**
	 * Compare this object to another.
	 * 
	 * @return true only if the two objects are both of type CurrencyCode and their mCode fields are equal
	 */
	public boolean equals(Object that) {
    	// Equality is by code, not identity, because the constructor is public: new
    	// CurrencyCode(2) equals USD, so compare with equals rather than ==.
    	if ( this == that ) return true;
    	if ( !(that instanceof CurrencyCode)) return false;
    	CurrencyCode currencyCode = (CurrencyCode)that;
    	
    	if (this.mCode == currencyCode.mCode) {
    		return true;
    	}
    	
		return false;
	}
	
	/**
	 * Get a hash code that agrees with equals.
	 * 
	 * @return the code integer
	 */
	public int hashCode() {
		return mCode;
	}
	
	/**
	 * Get the string representation of the object
	 * 
	 * @return the string name of the currency (e.g. "USD")
	 */
	public String toString() {
	
		switch(getValue()) {
		case 0: { return "CHF"; }
		case 1: { return "CAD"; }
		case 2: { return "USD"; }
		case 3: { return "EUR"; }
		case 4: { return "GBP"; }
		case 5: { return "JPY"; }
		case 6: { return "AUD"; }
		case 7: { return "INR"; }
		case 8: { return "RUB"; }
		// Unreachable through the constructor, which rejects codes outside 0 to 8.
		default:
			return "(?)";
		}
	}
}
