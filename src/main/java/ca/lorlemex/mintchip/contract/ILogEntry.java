package ca.lorlemex.mintchip.contract;

import java.util.Calendar;

/**
 * Allows external classes to retrieve the values of a log entry from the MintChip
 */
public interface ILogEntry {
	/**
	 * The payerId of the other party in the transaction
	 * 
	 * @return id string
	 */
	public abstract String getPayerId();
	
	/**
	 * The payeeId of the other party in the transaction
	 * 
	 * @return id string
	 */
	public abstract String getPayeeId();
	
	/**
	 * The amount in Lits of the transaction
	 * 
	 * @return amount
	 */
	public abstract int getAmount();
	
	/**
	 * Transaction time
	 * 
	 * @return time the transaction was recorded on the MintChip
	 */
	public abstract Calendar getTransactionTime();
	
	/**
	 * Type of log
	 * 
	 * @return enum indicating debit or credit
	 */
	public abstract LogType getLogType();

	/**
	 * The index number of the log entry
	 * 
	 * @return index of the log entry in the MintChip
	 */
	public abstract int getIndex();

	/**
	 * The challenge field of the log entry
	 * 
	 * @return challenge value supplied to the MintChip
	 */
	public abstract int getChallenge();

}
