package ca.lorlemex.mintchip.contract;

/**
 * Allows external classes to retrieve values from the MintChip status field.
 */
public interface IMintChipStatus {
	/**
	 * Gets the balance on the MintChip in Lits
	 * 
	 * @return balance remaining
	 */
	public abstract int getBalance();

	/**
	 * Gets the number of credit log records remaining
	 * 
	 * @return credit log count remaining
	 */
	public abstract int getCreditLogCountRemaining();

	/**
	 * Gets the number of credit log records in the MintChip
	 * 
	 * @return credit log count
	 */
	public abstract int getCreditLogCount();

	/**
	 * Gets the number of debit log records remaining
	 * 
	 * @return debit log count remaining
	 */
	public abstract int getDebitLogCountRemaining();
	
	/**
	 * Gets the number of debit log records in the MintChip
	 * 
	 * @return debit log count
	 */
	public abstract int getDebitLogCount();

	/**
	 * Gets the maximum credit allowed (in Lits)
	 * 
	 * @return max credit balance allowed
	 */
	public abstract int getMaxCreditAllowed();

	/**
	 * Gets the maximum debit allowed (in Lits)
	 * 
	 * @return max debit allowed
	 */
	public abstract int getMaxDebitAllowed();
}
