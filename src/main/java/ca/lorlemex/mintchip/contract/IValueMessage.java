package ca.lorlemex.mintchip.contract;

import java.util.Calendar;

/**
 * Interface that allows the encoded value message to be retrieved.
 */
public interface IValueMessage extends IMessage {

	/**
	 * Gets the unique identification string for the sender of the message.
	 * 
	 * @return the payerId as a String
	 */
	public abstract String getPayerId();

	/**
	 * Gets the amount specified by this transaction.
	 * 
	 * @return the amount in Lits
	 */
	public abstract int getAmount();

	/**
	 * Gets the CurrencyCode enum that applies to this message.
	 * 
	 * @return the CurrencyCode
	 */
	public abstract CurrencyCode getCurrencyCode();

	/**
	 * Gets the MintChip version that applies to this message.
	 * 
	 * @return MintChip version
	 */
	public abstract String getMintChipVersion();

	/**
	 * Gets the payer's certificate encoded in DER format
	 * 
	 * @return certificate bytes
	 */
	public abstract byte[] getPayerCertificate();

	/**
	 * Gets the date and time when this message was created.
	 * 
	 * @return datetime
	 */
	public abstract Calendar getCreatedTime();

	/**
	 * Gets the unique identification string for the receiver of the message.
	 * 
	 * @return the payeeId as a String
	 */
	public abstract String getPayeeId();

	/**
	 * Gets the message challenge that applies to this message.
	 * 
	 * @return the challenge as an integer
	 */
	public abstract int getChallenge();

	/**
	 * Gets the MintChip value data representing the message.
	 * 
	 * @return binary value data
	 */
	public abstract byte[] getValue();

	/**
	 * Gets the annotation that applies to this message.
	 * 
	 * @return the annotation as a String
	 */
	public abstract String getAnnotation();
}
