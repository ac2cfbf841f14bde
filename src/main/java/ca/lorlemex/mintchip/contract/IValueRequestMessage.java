package ca.lorlemex.mintchip.contract;

/**
 * Fields that apply to ValueRequestMessage encoding.
 */
public interface IValueRequestMessage extends IMessage {
	/**
	 * Gets the unique identification string for the sender of the message.
	 * 
	 * @return payeeId
	 */
	public abstract String getPayeeId();
	
	/**
	 * Sets the unique identification string for the sender of the message.
	 * 
	 * @param payeeId
	 */
	public abstract void setPayeeId(String payeeId);
	
	/**
	 * Gets the amount specified by this transaction.
	 * 
	 * @return amount in Lits
	 */
	public abstract int getAmount();
	
	/**
	 * Sets the amount specified by this transaction.
	 * 
	 * @param amount in Lits
	 */
	public abstract void setAmount(int amount);
	
	/**
	 * Gets the message challenge that applies to this message.
	 * 
	 * @return challenge value
	 */
	public abstract int getChallenge();
	
	/**
	 * Sets the message challenge that applies to this message.
	 * 
	 * @param challenge value
	 */
	public abstract void setChallenge(int challenge);
	
	/**
	 * Gets the specific string information that applies to this message.
	 * 
	 * @return the annotation String
	 */
	public abstract String getAnnotation();
	
	/**
	 * Sets the specific string information that applies to this message.
	 * 
	 * @param annotation for the request message
	 */
	public abstract void setAnnotation(String annotation);
	
	/**
	 * Gets the specific currency for this request.
	 * 
	 * @return currency code for this request
	 */
	public abstract CurrencyCode getCurrencyCode();
	
	/**
	 * Sets the specific currency for this request.
	 * 
	 * @param currencyCode code for this request
	 */
	public abstract void setCurrencyCode(CurrencyCode currencyCode);
	
	/**
	 * Gets the specific payee provided responseAddress string to be used when creating a value message.
	 * 
	 * @return responseAddress string
	 */
	public abstract String getResponseAddress();
	
	/**
	 * Sets the specific payee provided responseAddress string to be used when creating a value message.
	 * 
	 * @param responseAddress string
	 */
	public abstract void setResponseAddress(String responseAddress);
}
